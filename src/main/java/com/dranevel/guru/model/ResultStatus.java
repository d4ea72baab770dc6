/*
 * A two-way outcome marker, SUCCESS or ERROR, that carries no data.
 */
package com.dranevel.guru.model;

public enum ResultStatus {
    SUCCESS,
    ERROR
}
