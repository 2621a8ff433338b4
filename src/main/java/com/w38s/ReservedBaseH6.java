/*
 * Empty abstract class declaring no fields, constructors or methods.
 */
package com.w38s;

public abstract class ReservedBaseH6 {
}
