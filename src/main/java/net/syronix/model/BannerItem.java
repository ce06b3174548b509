/*
 * Empty model type with no fields or behaviour of its own.
 */
package net.syronix.model;

public class BannerItem {
}
