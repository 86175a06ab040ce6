/*
 * Work that can be held back and taken up again later without being stopped.
 */
package com.torronix.enterprise.edgenode;

public interface Pausable {

    void pause();

    void resume();
}
