/*
 * Empty class with no fields or methods of its own.
 */
package com.wireguard.mega.redirect.po;

public class Po {
}
