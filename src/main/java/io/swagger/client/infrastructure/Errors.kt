package io.swagger.client.infrastructure

/**
 * The server answered 4xx: it refused the request.
 */
class ClientException(message: String, val statusCode: Int) : RuntimeException(message)

/**
 * The server answered 5xx, or an answer that is neither a success nor a 4xx.
 */
class ServerException(message: String, val statusCode: Int) : RuntimeException(message)
