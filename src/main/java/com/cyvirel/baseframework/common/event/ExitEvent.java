package com.cyvirel.baseframework.common.event;

/**
 * EventBus event: the app should exit.
 */
public class ExitEvent {
}
