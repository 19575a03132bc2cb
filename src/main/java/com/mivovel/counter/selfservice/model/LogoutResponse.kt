package com.mivovel.counter.selfservice.model

/**
 * Nothing of the logout answer is read, so it holds no properties.
 */
class LogoutResponse
