/*
 * Empty marker interface with no methods; implementing it adds no behaviour.
 */
package com.pv.service;

public interface Annotated {}
