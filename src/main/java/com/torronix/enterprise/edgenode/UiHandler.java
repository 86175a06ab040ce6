/*
 * Handler type that NodeUiModule binds to UiHandlerRouter for injection.
 */
package com.torronix.enterprise.edgenode;

import ratpack.handling.Handler;

public interface UiHandler extends Handler {}
