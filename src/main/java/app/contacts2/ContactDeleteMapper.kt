/*
 * Exposes Contact's toDeleteOperation as a one-argument function reference; invoking it casts the
 * argument to Contact and builds a delete operation from that contact's rows.
 */
package app.contacts2

import app.codecs.ContactOperations
import contacts.Contact
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class ContactDeleteMapper(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) : FunctionReferenceImpl(arity, owner, name, signature, flags), Function1<Any?, Any?>
{
    companion object
    {
        @JvmField
        val instance = ContactDeleteMapper(1, Contact::class.java, "toDeleteOperation", "toDeleteOperation()Landroid/content/ContentProviderOperation;", 0)
    }

    override fun invoke(p0: Any?): Any?
    {
        val contact = p0 as Contact
        return ContactOperations.build(ContactOperations.newDeleteBuilder(contact.rows, "website"))
    }
}
