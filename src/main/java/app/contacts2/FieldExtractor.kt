/*
 * Bundles several unrelated one-argument functions in one class, with kind choosing the branch
 * that invoke runs. Each branch casts its argument to the type it expects, so the wrong argument
 * for a kind throws ClassCastException. The Storage constructor does not keep its argument and
 * only selects kind 5. That branch trims set-valued preferences to today's date and records how
 * many survived.
 */
package app.contacts2

import C.k0_2
import J.J0_2
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import bridge.ChannelCodes
import bridge.MessageCodes
import bridge.ReplyCodes
import contacts.ContactEntry
import contacts.ContactRow
import f0.g_2
import java.util.Collections
import java.util.HashSet
import java.util.Objects
import storage.Storage
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

class FieldExtractor(@JvmField val kind: Int) : Function1<Any?, Any?> {
    /**
     * The storage parameter is unused; this is just a way to get kind 5.
     */
    constructor(storage: Storage) : this(5)

    override fun invoke(p0: Any?): Any? {
        return when (kind) {
            // Kinds 0 and 1 return the nested value, or null when the outer value is null.
            0 -> {
                val row = p0 as ContactRow
                row.value?.value
            }

            1 -> {
                val entry = p0 as ContactEntry
                entry.value?.value
            }

            2 -> {
                val row = p0 as String
                "?"
            }

            3 -> {
                val row = p0 as String
                "?"
            }

            // Returns the element only when it is a Job, otherwise null.
            4 -> {
                val element = p0 as CoroutineContext.Element?
                element as? Job
            }

            // Example: with three set entries, one holding today's formatted date, that one
            // becomes the single-element set {today}, the other two keys are removed, and the
            // count key is set to 1. Entries whose value is not a set are left as they are.
            5 -> {
                val preferences = p0 as MutablePreferences
                var count = 0L

                // Keeps only the set entries that contain today's value and stores how many remain
                val iterator = preferences.asMap().entries.iterator()
                while (iterator.hasNext())
                {
                    val next = iterator.next()
                    @Suppress("UNCHECKED_CAST")
                    val entry = next as Map.Entry<Preferences.Key<Any>, Any?>
                    if (entry.value is Set<*>)
                    {
                        val value = entry.value as Set<*>
                        val s = Storage.formatDate(System.currentTimeMillis())
                        if (value.contains(s))
                        {
                            val todaySet = HashSet<Any>(1)
                            val element: Any = Objects.requireNonNull(s)
                            if (!todaySet.add(element))
                            {
                                throw IllegalArgumentException("duplicate element: $element")
                            }
                            // The replacement set is unmodifiable and holds only today's value, so
                            // older dates in that entry are dropped.
                            preferences.set(entry.key, Collections.unmodifiableSet(todaySet))
                            count++
                        }
                        else
                        {
                            preferences.remove(entry.key)
                        }
                    }
                }
                // The count key is removed rather than set to 0, so a missing key stands for no matching
                // entries.
                if (count == 0L)
                {
                    preferences.remove(Storage.countKey)
                }
                else
                {
                    preferences.set(Storage.countKey, count)
                }

                // This branch works by mutating the preferences and returns null.
                null
            }

            6 -> {
                val j0 = p0 as J0_2
                j0.h
            }

            7 -> {
                val scope = p0 as pa.l_2
                null
            }

            8 -> {
                val scope = p0 as pa.l_2
                val h = ReplyCodes.value
                null
            }

            9 -> {
                val scope = p0 as pa.l_2
                val c = ChannelCodes.value
                null
            }

            10 -> {
                val row = p0 as pa.l_2
                val d = MessageCodes.value
                null
            }

            // Returns straight out of invoke rather than through the when value; the result is the
            // same.
            11 -> {
                val scope = p0 as Void?
                val b = g_2.b
                return b
            }

            else -> {
                // Every kind other than 0 through 11, negatives included, comes here and yields
                // Unit.
                val scope = p0 as k0_2
                Unit
            }
        }
    }
}
