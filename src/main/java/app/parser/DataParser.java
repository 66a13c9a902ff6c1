/*
 * Single entry point that turns a raw message payload into a parsed object, given a cache key and
 * a message type.
 */
package app.parser;

public interface DataParser 
{
	public Object parse(String cacheKey, String msgType, Object data);
}
