/*
 * Adds no members to ArrayList, which is already Serializable.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Group<T> extends ArrayList<T> implements Serializable{
}
