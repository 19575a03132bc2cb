/*
 * Implements ISelectServiceDataSource without adding any members.
 */
package com.mivovel.counter.selfservice.selectservice.datasource

class SelectServiceDataSource : ISelectServiceDataSource
