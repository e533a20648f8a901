package com.gt.common.http;

/**
 * A connection of a speaker-setup task failed; AppAsyncTask hands it to onException.
 */
public class ConnectionException extends Exception {
}
