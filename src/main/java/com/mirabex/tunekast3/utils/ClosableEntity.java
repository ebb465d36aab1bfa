/*
 * A single query, which HandlerWrapper checks before it runs posted work.
 */
package com.mirabex.tunekast3.utils;

/**
 * Something that is closed at the end of its life; work posted for it is dropped from then on.
 */
public interface ClosableEntity {
  boolean isClosed();
}
