/*
 * Runs one batch step of contact loading for a list of contact ids. It fills the shared
 * ContactBuilder entries with raw data, groups and, if requested, identifiers, then builds Contact
 * objects from them. The constructor used sets variant: 0 means an account and an ArrayList of
 * results, 1 means a raw-id map and a LinkedHashMap of results.
 */
package app.contacts2

import accounts.AccountInfo
import android.content.ContentResolver
import builders.ContactBuilder
import app.codecs.ContactAccounts
import model.Contact

class ContactBatchLoader : (List<String>) -> Unit {
    /**
     * Set only by the constructors, to 0 or 1; invoke picks its branch from it and casts selection
     * and output to match.
     */
    val variant: Int
    val accountFilter: Set<String>
    val unfiltered: Boolean
    val resolver: ContentResolver
    val fields: Set<String>
    val collected: List<String>
    val builders: LinkedHashMap<String, ContactBuilder>
    /**
     * Holds the AccountInfo for variant 0 or the map from contact id to raw ids for variant 1.
     */
    val selection: Any?
    val output: Any?

    constructor(
        accountFilter: Set<String>,
        unfiltered: Boolean,
        resolver: ContentResolver,
        fields: Set<String>,
        collected: List<String>,
        builders: LinkedHashMap<String, ContactBuilder>,
        rawIdsByContact: Map<String, List<String>>,
        output: LinkedHashMap<String, Contact?>,
    ) {
        variant = 1
        this.accountFilter = accountFilter
        this.unfiltered = unfiltered
        this.resolver = resolver
        this.fields = fields
        this.collected = collected
        this.builders = builders
        selection = rawIdsByContact
        this.output = output
    }

    constructor(
        accountFilter: Set<String>,
        unfiltered: Boolean,
        resolver: ContentResolver,
        account: AccountInfo,
        fields: Set<String>,
        collected: List<String>,
        builders: LinkedHashMap<String, ContactBuilder>,
        output: ArrayList<Contact>,
    ) {
        variant = 0
        this.accountFilter = accountFilter
        this.unfiltered = unfiltered
        this.resolver = resolver
        selection = account
        this.fields = fields
        this.collected = collected
        this.builders = builders
        this.output = output
    }

    override fun invoke(batchIds: List<String>) {
        when (variant) {
            0 -> {
                val account = selection as AccountInfo
                val contacts = output as ArrayList<Contact>
                // Raw data is fetched only when an account filter is set and unfiltered is false;
                // otherwise the builders keep what they already hold.
                if (!accountFilter.isEmpty() && !unfiltered) {
                    ContactQueries.fillRawData(
                        resolver,
                        null,
                        batchIds,
                        null,
                        account,
                        fields,
                        collected,
                        accountFilter,
                        builders
                    )
                }
                val groupsById = ContactAccounts.loadGroups(resolver, batchIds)
                for (id in batchIds) {
                    val builder = builders[id]
                    if (builder != null) {
                        // Each builder in the batch has its groups replaced, with an empty list
                        // when the lookup has nothing for that id; this runs before build so the
                        // built contacts carry them.
                        builder.groups = groupsById[id] ?: emptyList()
                    }
                }
                if (fields.contains("identifiers")) {
                    ContactQueries.fillIdentifiers(resolver, batchIds, builders)
                }
                // Ids without a builder, and builds that return null, are dropped; the rest are
                // appended in batchIds order.
                val built = batchIds.mapNotNull { id -> builders[id]?.build(fields, resolver) }
                contacts.addAll(built)
            }
            else -> {
                val results = output as LinkedHashMap<String, Contact?>
                val rawIdsByContact = selection as Map<String, List<String>>
                // Contacts absent from the map add no raw ids; for example, batch [a, b] with map
                // {a: [1, 2]} gives [1, 2].
                val rawIds = batchIds.flatMapTo(ArrayList<String>()) { id -> rawIdsByContact[id] ?: emptyList() }
                if (!accountFilter.isEmpty() && !unfiltered) {
                    ContactQueries.fillRawData(
                        resolver,
                        null,
                        batchIds,
                        rawIds,
                        null,
                        fields,
                        collected,
                        accountFilter,
                        builders
                    )
                }
                val groupsById = ContactAccounts.loadGroups(resolver, batchIds)
                for (id in batchIds) {
                    val builder = builders[id]
                    if (builder != null) {
                        builder.groups = groupsById[id] ?: emptyList()
                    }
                }
                if (fields.contains("identifiers")) {
                    ContactQueries.fillIdentifiers(resolver, batchIds, builders)
                }
                for (id in batchIds) {
                    val builder = builders[id]
                    if (builder != null) {
                        // A null build result is stored as a null entry, and a repeated id
                        // overwrites the earlier entry.
                        results[id] = builder.build(fields, resolver)
                    }
                }
            }
        }
    }
}
