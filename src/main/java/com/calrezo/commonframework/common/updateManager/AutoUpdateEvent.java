package com.calrezo.commonframework.common.updateManager;

/**
 * EventBus event: a forced update is being offered.
 */
public class AutoUpdateEvent {
}
