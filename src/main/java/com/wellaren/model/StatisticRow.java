/*
 * A plain holder whose fields are both text, so any number formatting happens before a row is
 * built.
 */
package com.wellaren.model;

/**
 * One statistic as shown: its label and its formatted value.
 */
public final class StatisticRow {
    public String label;
    public String value;
}
