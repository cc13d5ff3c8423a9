/*
 * Stand-in for com.github.pwittchen.swipe.library.Swipe from the pwittchen swipe library, which
 * no registry serves. Only the type: stockList holds a field of it and never uses it.
 */
package com.github.pwittchen.swipe.library;

public class Swipe {
}
