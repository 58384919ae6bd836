/*
 * Serializes a Cargo as one flat JSON object whose fields are the entries of its root map. Each
 * value is handed back to Jackson, except the synchronize queue entry.
 */
package spaceport.computer.memory.virtual

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer

class CargoSerializer extends StdSerializer<Cargo> {
	CargoSerializer(Class<Cargo> t = null) {
		super(t)
	}

	@Override
	void serialize(Cargo value,JsonGenerator gen,SerializerProvider provider) throws IOException {
		Map root = value.root
		gen.writeStartObject()
		for(Map.Entry entry in root.entrySet()) {
			// The synchronize queue is internal state and is not serialized
			if(entry.key == '_satelliteSynchronizeQueue') {
				continue
			}

			// The value goes through the provider's serializer lookup, so nested maps, lists and
			// other types follow whatever the mapper has configured.
			gen.writeObjectField(entry.key,entry.value)
		}
		gen.writeEndObject()
	}
}
