package com.calrezo.commonframework.handler.interfaces;

import com.calrezo.commonframework.handler.model.CouldUseInfo;

/**
 * Supplies AppInfoHandler's optional user fields.
 */
public interface IGetUseInfoStrategy {
    CouldUseInfo upDateUseInfo();
}
