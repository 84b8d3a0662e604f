package com.calrezo.commonframework.common.updateManager.cloudUpdate;

import com.ea.net.response.BaseResponse;

/**
 * Envelope {"code", "msg", "content"} of the push bind API.
 */
public class WebCloudResponse<T> extends BaseResponse<T> {
}
