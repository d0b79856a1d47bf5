/*
 * Makes contactlabels.DataTypeLabel available under the labels package.
 */
package labels

typealias DataTypeLabel = contactlabels.DataTypeLabel
