package com.gt.common.http;

/**
 * A speaker-setup task found no usable network; AppAsyncTask hands it to onException.
 */
public class InvalidNetworkException extends Exception {
}
