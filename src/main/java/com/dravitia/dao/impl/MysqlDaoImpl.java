/*
 * Implements IMysqlDao without declaring any members of its own.
 */
package com.dravitia.dao.impl;

import com.dravitia.dao.IMysqlDao;

public class MysqlDaoImpl implements IMysqlDao {

}
