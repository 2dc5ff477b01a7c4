package zaltevo.versioned.jrpc;

/**
 * RPCError is thrown when a remote procedure call fails.
 *
 */

public class RPCError extends Exception
{
}
