/*
 * A result that is already parsed: mode 1 delivers its value as it is.
 */
package contract

class ImmediateResult(val value: Any?)
