package com.cyvirel.baseframework.common.encryption;

/**
 * Marker of a request-parameter encryption strategy.
 */
public interface IEncryptParams {
}
