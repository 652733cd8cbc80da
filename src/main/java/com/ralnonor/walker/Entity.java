package com.ralnonor.walker;

/**
 * A DTD entity or notation declaration as a walker reports it.
 */
public interface Entity
{
}
