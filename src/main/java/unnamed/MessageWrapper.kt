/*
 * Holds a Message.Builder, obtainable only through Factory.create, and passes added values and the
 * final build to it.
 */
package unnamed

import l.d.c.i_2

class MessageWrapper private constructor(
        private val builder: Message.Builder
) {

    /**
     * Every call builds from the same shared builder.
     */
    fun build(): Message = builder.build()

    fun add(value: i_2) {
        builder.addValue(value)
    }

    companion object Factory {

        fun create(builder: Message.Builder): MessageWrapper {
            return MessageWrapper(builder)
        }

    }

}
