package box.vpn.proxy.master.free.logger

/**
 * The result of one plugin action: its status and its message as text.
 */
class PluginResults(val statusCode: StatusCodes, val encodedMessage: String = "") {

    enum class StatusCodes { OK, ERROR }

    /**
     * Stores the number as decimal text, so 4 gives "4".
     */
    constructor(statusCode: StatusCodes, message: Int) : this(statusCode, message.toString())

    /**
     * Stores true as "true" and false as "false".
     */
    constructor(statusCode: StatusCodes, message: Boolean) : this(statusCode, message.toString())
}
