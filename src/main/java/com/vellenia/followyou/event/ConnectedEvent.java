/*
 * An event with no fields; subscribers learn only that it was posted.
 */
package com.vellenia.followyou.event;

public class ConnectedEvent {
}
