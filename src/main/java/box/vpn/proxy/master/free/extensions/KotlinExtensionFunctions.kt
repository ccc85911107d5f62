package box.vpn.proxy.master.free.extensions

class KotlinExtensionFunctions {
    companion object {
        // Возвращает константу Enum с указанным именем или null, если такой нет
        inline fun <reified T : Enum<*>> enumValueOrNull(name: String): T? {
            // enumConstants is null only when T is not an enum class. The match is exact and
            // case-sensitive, so an unknown name gives null instead of throwing like valueOf.
            return T::class.java.enumConstants?.find { it.name == name }
        }
    }
}
