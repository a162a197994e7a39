// Stand-in wire (stubs/) between the SDK stand-ins and the stand-in servers: a call is an HTTPS POST
// of the Java-serialized method name and arguments, answered with the serialized result, or with a
// Fault that the client turns into the exception the SDK throws.
package standin.wire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Wire {
    public static final String CONTENT_TYPE = "application/x-java-serialized-object";

    private Wire() {
    }

    /** A server-side fault: code "InvalidLogin" or the name of a vSphere fault such as "NotAuthenticated". */
    public static final class Fault extends RuntimeException {
        public final String code;

        public Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static com.vmware.vim25.ManagedObjectReference ref(String type, String value) {
        com.vmware.vim25.ManagedObjectReference r = new com.vmware.vim25.ManagedObjectReference();
        r.setType(type);
        r.setValue(value);
        return r;
    }

    public static byte[] write(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new PlainOut(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static Object read(InputStream in) throws IOException {
        try (ObjectInputStream oin = new ObjectInputStream(in)) {
            return oin.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    // Callers pass subclasses of the SDK data types (initializer blocks) and Scala collections: each
    // goes on the wire as the plain SDK type or as an ArrayList.
    private static final class PlainOut extends ObjectOutputStream {
        PlainOut(OutputStream out) throws IOException {
            super(out);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object o) throws IOException {
            if (o instanceof List && !(o instanceof ArrayList)) return new ArrayList<Object>((List<?>) o);
            Class<?> sdk = o.getClass();
            while (sdk != null && !isSdkType(sdk)) sdk = sdk.getSuperclass();
            if (sdk == null || sdk == o.getClass()) return o;
            try {
                Object copy = sdk.getConstructor().newInstance();
                for (Class<?> c = sdk; c != Object.class; c = c.getSuperclass())
                    for (Field f : c.getDeclaredFields())
                        if (!Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            f.set(copy, f.get(o));
                        }
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }

    private static boolean isSdkType(Class<?> c) {
        String n = c.getName();
        return n.startsWith("com.vmware.vim25.") || n.startsWith("com.vmware.pbm.") || n.startsWith("com.vmware.srm.");
    }
}
