package ch.clientcard.android.base.adapter;

/**
 * Base of the items shown in a list adapter; an adapter tells the kinds of items apart by their
 * class.
 */
public abstract class BaseModel {
}
