/*
 * Packs many small two-argument functions into one class, with the kind field choosing the body.
 * Kinds 0 to 8 build insert operations for contact rows, and 9 to 11 run a callback against a
 * cancellation signal. The remaining kinds pass a value through or act as fold and combine steps
 * over coroutine contexts. Arguments arrive untyped and each branch casts them, so a kind must be
 * paired with arguments of the matching types or the cast fails. Any kind outside 0 to 20,
 * negative ones included, falls to the final context-merging branch.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.contacts2

import android.os.CancellationSignal
import app.codecs.CancellationWaiter
import audio.AudioDeviceEntry
import cancellation.CancellationHelper
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import contacts.Contact
import contacts.ContactRow
import contacts.EmailEntry
import contacts.EventEntry
import contacts.NoteRow
import contacts.OrganizationRow
import contacts.PhoneNumber
import contacts.PostalAddress
import contacts.RelationRow
import contacts.toInsertOperation
import credentials.CancellationUtil
import kotlinx.coroutines.ThreadContextElement
import state.ContextState
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Two-argument function whose behaviour is selected by [kind].
 */
class DispatchFunction(@JvmField val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            // Kinds 0 to 8 take a row and a Long id and give the row's insert operation for that
            // raw contact.
            0 -> {
                val address = p1 as PostalAddress
                val id = p2 as Long
                address.toInsertOperation(id)
            }
            1 -> {
                val org = p1 as OrganizationRow
                val id = p2 as Long
                org.toInsertOperation(id)
            }
            2 -> {
                val email = p1 as EmailEntry
                val id = p2 as Long
                email.toInsertOperation(id)
            }
            3 -> {
                val socialMedia = p1 as ContactRow
                val id = p2 as Long
                socialMedia.toInsertOperation(id)
            }
            4 -> {
                val relation = p1 as RelationRow
                val id = p2 as Long
                relation.toInsertOperation(id)
            }
            5 -> {
                val event = p1 as EventEntry
                val id = p2 as Long
                event.toInsertOperation(id)
            }
            6 -> {
                val note = p1 as NoteRow
                val id = p2 as Long
                note.toInsertOperation(id)
            }
            7 -> {
                val website = p1 as Contact
                val id = p2 as Long
                website.toInsertOperation(id)
            }
            8 -> {
                val phone = p1 as PhoneNumber
                val id = p2 as Long
                phone.toInsertOperation(id)
            }
            9 -> {
                val signal = p1 as CancellationSignal?
                val callback = p2 as () -> Unit
                // Ensures the helper is initialized.
                CancellationHelper.current
                // Hands the nullable signal and the callback to CancellationWaiter, then yields
                // Unit whatever that call does.
                CancellationWaiter.dispatch(signal, callback)
                Unit
            }
            10 -> {
                val signal = p1 as CancellationSignal?
                val callback = p2 as () -> Unit
                // Kinds 10 and 11 behave alike: the callback runs at once, on the calling thread,
                // only when CancellationUtil.isCancelled reports the signal as not cancelled.
                if (!CancellationUtil.isCancelled(signal)) {
                    callback()
                }
                Unit
            }
            11 -> {
                val signal = p1 as CancellationSignal?
                val callback = p2 as () -> Unit
                if (!CancellationUtil.isCancelled(signal)) {
                    callback()
                }
                Unit
            }
            12 -> {
                // Returns the Boolean argument unchanged and ignores the second one.
                val result = p1 as Boolean
                result
            }
            // Kinds 13 and 14 both add one element to a context with plus, which replaces any
            // element under the same key.
            13 -> (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
            14 -> (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
            15 -> {
                // Increments an Int counter and ignores the element, so 3 becomes 4.
                val count = p1 as Int
                count + 1
            }
            16 -> {
                val element = p2 as CoroutineContext.Element
                if (element is ThreadContextElement<*>) {
                    // The accumulator is either an Int or the first element found. Folding from 0
                    // over A, B and C, where only A and C are ThreadContextElements, gives A, then
                    // A again because B is skipped, then 2 because A is not an Int and counts as
                    // 1.
                    val inCount = p1 as? Int ?: 1
                    if (inCount == 0) element else inCount + 1
                } else {
                    p1
                }
            }
            17 -> {
                val found = p1 as ThreadContextElement<*>?
                val element = p2 as CoroutineContext.Element
                // Keeps the first ThreadContextElement seen, so later elements never replace it; a
                // non-matching element leaves null in place.
                found ?: (element as? ThreadContextElement<*>)
            }
            // Passes the first argument through as a nullable ContextState and ignores the second.
            18 -> p1 as ContextState?
            19 -> AudioSwitchManager.c(p1 as List<*>?, p2 as AudioDeviceEntry?)
            20 -> {
                val acc = p1 as String
                val element = p2 as CoroutineContext.Element
                // Joins element strings with ", ": "" plus A gives "A", then "A" plus B gives "A,
                // B".
                if (acc.isEmpty()) element.toString() else "$acc, $element"
            }
            else -> {
                val acc = p1 as CoroutineContext
                val element = p2 as CoroutineContext.Element
                // Drops any element with the same key first, so the new one replaces it rather
                // than appearing twice.
                val removed = acc.minusKey(element.key)
                if (removed === EmptyCoroutineContext) {
                    element
                } else {
                    // Keeps the continuation interceptor last so it is found quickly.
                    val interceptor = removed[ContinuationInterceptor]
                    if (interceptor == null) {
                        CombinedContext(removed, element)
                    } else {
                        // Example: acc holds Job and a dispatcher and the element is a name; left
                        // is Job, giving ((Job, name), dispatcher). With only the dispatcher left,
                        // the result is (name, dispatcher).
                        val left = removed.minusKey(ContinuationInterceptor)
                        if (left === EmptyCoroutineContext) {
                            CombinedContext(element, interceptor)
                        } else {
                            CombinedContext(CombinedContext(left, element), interceptor)
                        }
                    }
                }
            }
        }
    }
}
