package com.calrezo.commonframework.common.http;

import com.cyvirel.baseframework.common.encryption.IEncryptParams;

/**
 * The app's parameter encryption strategy: parameters go out as they are.
 */
public class EncryptParamsImpl implements IEncryptParams {
}
