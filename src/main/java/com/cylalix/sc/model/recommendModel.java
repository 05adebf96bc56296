/*
 * Declares an empty model class with no fields or methods.
 */
package com.cylalix.sc.model;

public class recommendModel {

}
