/*
 * Re-exports cursor.ContactCursorHelper under the cursors package name.
 */
package cursors

typealias ContactCursorHelper = cursor.ContactCursorHelper
