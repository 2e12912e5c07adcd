/*
 * Base for deserializers whose object is carried in a single "value" field. Both the map form and
 * the field-list form read every entry in order, pass the "value" entry to the subclass's
 * readStreamValue, and read and discard the others. They return null if no such field appears, and
 * the last one wins if it repeats.
 */
package com.caucho.hessian.io;

import java.io.IOException;

/**
 * Deserializing an object.
 */
abstract public class AbstractStreamDeserializer extends AbstractDeserializer {
  
  public abstract Class getType();

  public Object readMap(AbstractHessianInput in)
    throws IOException
  {
    Object value = null;
    
    while (! in.isEnd()) {
      String key = in.readString();
      
      if (key.equals("value"))
        value = readStreamValue(in);
      else
        in.readObject();
    }
    
    in.readMapEnd();
    
    return value;
  }

  public Object readObject(AbstractHessianInput in, String []fieldNames)
    throws IOException
  {
    Object value = null;
    
    for (int i = 0; i < fieldNames.length; i++) {
      if ("value".equals(fieldNames[i]))
        value = readStreamValue(in);
      else
        in.readObject();
    }
    
    return value;
  }
  
  protected abstract Object readStreamValue(AbstractHessianInput in)
    throws IOException;
  
}
