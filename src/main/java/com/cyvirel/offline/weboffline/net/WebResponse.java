package com.cyvirel.offline.weboffline.net;

import com.ea.net.response.BaseResponse;

/**
 * Envelope {"code", "msg", "content"} of the web-cloud API.
 */
public class WebResponse<T> extends BaseResponse<T> {
}
