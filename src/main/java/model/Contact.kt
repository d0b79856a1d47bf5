/*
 * Lets the model package refer to models.Contact by name.
 */
package model

typealias Contact = models.Contact
