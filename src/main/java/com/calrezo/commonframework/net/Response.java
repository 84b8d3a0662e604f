package com.calrezo.commonframework.net;

import com.ea.net.response.BaseResponse;

/**
 * Envelope {"code", "msg", "content"} of the config API.
 */
public class Response<T> extends BaseResponse<T> {
}
