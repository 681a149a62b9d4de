package co.cytero.common.patterns

/** Turns a value of one type into another, e.g. a service status into a presentation status. */
interface Mapper<I, O> {
    fun map(input: I): O
}
