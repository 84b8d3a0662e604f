package com.calrezo.commonframework.common.updateManager;

/**
 * Sticky EventBus event: an update has been offered.
 */
public class UpdateEvent {
}
