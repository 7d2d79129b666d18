/*
 * Three result outcomes: success, failure, or no result produced.
 */
package com.lanveria.customer.service.service;

enum Status {
	OK, ERROR, NO_RESULT
}
