/*
 * Declares an empty prescriptions class with no fields or methods.
 */
package com.obvario.prescriptions;

public class PharmacyFragment {

}
