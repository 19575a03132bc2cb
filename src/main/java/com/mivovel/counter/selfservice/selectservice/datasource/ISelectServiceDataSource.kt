package com.mivovel.counter.selfservice.selectservice.datasource

/**
 * Local data of the select-service screen; the presenter holds one but calls nothing on it yet.
 */
interface ISelectServiceDataSource
