/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.dravitia.dao;

public interface IMysqlDao {
}
