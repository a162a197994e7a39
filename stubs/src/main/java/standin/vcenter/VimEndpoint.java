// Stand-in vCenter server (stubs/): the vim25 calls. The property collector walks the inventory
// along the ObjectSpecs, TraversalSpecs and container views it is given; waitForUpdatesEx answers
// the first call with every object and later calls with what changed in the inventory file.
package standin.vcenter;

import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.InternalVimPortType;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import standin.vcenter.Inventory.Mo;
import standin.vcenter.StandInVcenter.Session;
import standin.wire.Wire;

final class VimEndpoint implements InternalVimPortType {
    private static final int PAGE = 100;
    private static final long POLL_MS = 250;
    private static final Map<String, String> SUPERTYPE = new HashMap<String, String>();
    private static final Map<String, List<String>> CONTAINS = new HashMap<String, List<String>>();

    static {
        SUPERTYPE.put("ClusterComputeResource", "ComputeResource");
        SUPERTYPE.put("VirtualApp", "ResourcePool");
        for (String t : new String[] {"Folder", "Datacenter", "ComputeResource", "ResourcePool", "HostSystem",
            "VirtualMachine", "Datastore", "Network"}) SUPERTYPE.put(t, "ManagedEntity");
        CONTAINS.put("Folder", Arrays.asList("childEntity"));
        CONTAINS.put("Datacenter", Arrays.asList("vmFolder", "hostFolder", "datastoreFolder", "networkFolder"));
        CONTAINS.put("ComputeResource", Arrays.asList("host", "resourcePool"));
        CONTAINS.put("ClusterComputeResource", CONTAINS.get("ComputeResource"));
        CONTAINS.put("ResourcePool", Arrays.asList("resourcePool", "vm"));
        CONTAINS.put("VirtualApp", CONTAINS.get("ResourcePool"));
    }

    static final class View {
        final ManagedObjectReference container;
        final List<String> types;
        final boolean recursive;

        View(ManagedObjectReference container, List<String> types, boolean recursive) {
            this.container = container;
            this.types = types;
            this.recursive = recursive;
        }
    }

    static final class Filter {
        final PropertyFilterSpec spec;
        final boolean partialUpdates;

        Filter(PropertyFilterSpec spec, boolean partialUpdates) {
            this.spec = spec;
            this.partialUpdates = partialUpdates;
        }
    }

    /** An object the property collector reports, with the values of the paths asked for. */
    static final class Snap {
        final ManagedObjectReference ref;
        final Map<String, Object> values = new LinkedHashMap<String, Object>();

        Snap(ManagedObjectReference ref) {
            this.ref = ref;
        }
    }

    private final StandInVcenter server;
    private final AtomicInteger ids = new AtomicInteger();

    VimEndpoint(StandInVcenter server) {
        this.server = server;
    }

    public ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) {
        Inventory inv = server.inventory();
        ServiceContent c = new ServiceContent();
        c.setAbout(inv.about);
        c.setRootFolder(inv.objects.get(inv.rootFolder).ref());
        c.setPropertyCollector(inv.objects.get(Inventory.PROPERTY_COLLECTOR).ref());
        c.setSessionManager(inv.objects.get("SessionManager").ref());
        c.setViewManager(inv.objects.get("ViewManager").ref());
        c.setEventManager(inv.objects.get("EventManager").ref());
        c.setLicenseManager(inv.objects.get("LicenseManager").ref());
        c.setExtensionManager(inv.objects.get("ExtensionManager").ref());
        return c;
    }

    /**
     * The locale argument is ignored, whereas vCenter keeps it as the session's locale for
     * localized messages.
     */
    public void login(ManagedObjectReference sessionManager, String userName, String password, String locale) {
        server.login(userName, password);
    }

    public void loginByToken(ManagedObjectReference sessionManager, String locale) {
        server.loginByToken();
    }

    public void logout(ManagedObjectReference sessionManager) {
        server.logout();
    }

    public List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(ManagedObjectReference manager, String entityId) {
        server.session();
        List<LicenseAssignmentManagerLicenseAssignment> out = new ArrayList<LicenseAssignmentManagerLicenseAssignment>();
        for (LicenseAssignmentManagerLicenseAssignment a : server.inventory().assignments)
            if (entityId == null || entityId.equals(a.getEntityId())) out.add(a);
        return out;
    }

    public List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicensesEx(ManagedObjectReference manager, String entityId, String scope) {
        List<LicenseAssignmentManagerLicenseAssignment> out = queryAssignedLicenses(manager, entityId);
        for (java.util.Iterator<LicenseAssignmentManagerLicenseAssignment> i = out.iterator(); i.hasNext();)
            if (!Objects.equals(scope, i.next().getScope())) i.remove();
        return out;
    }

    public List<ObjectContent> retrieveProperties(ManagedObjectReference collector, List<PropertyFilterSpec> specSet) {
        Session s = server.session();
        Inventory inv = server.inventory();
        List<ObjectContent> out = new ArrayList<ObjectContent>();
        for (PropertyFilterSpec spec : specSet)
            for (Snap snap : evaluate(s, inv, spec).values()) {
                ObjectContent c = new ObjectContent();
                c.setObj(snap.ref);
                for (Map.Entry<String, Object> v : snap.values.entrySet())
                    if (v.getValue() != null) {
                        DynamicProperty p = new DynamicProperty();
                        p.setName(v.getKey());
                        p.setVal(v.getValue());
                        c.getPropSet().add(p);
                    }
                out.add(c);
            }
        return out;
    }

    /**
     * The retrieve options are ignored: results always come in pages of 100, whereas vCenter takes
     * maxObjects from the options as the largest page it may return.
     */
    public RetrieveResult retrievePropertiesEx(ManagedObjectReference collector, List<PropertyFilterSpec> specSet, RetrieveOptions options) {
        return page(server.session(), retrieveProperties(collector, specSet));
    }

    public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference collector, String token) {
        Session s = server.session();
        List<ObjectContent> rest = s.pages.remove(token);
        if (rest == null) throw new Wire.Fault("InvalidArgument", "Unknown token " + token);
        return page(s, rest);
    }

    private RetrieveResult page(Session s, List<ObjectContent> all) {
        if (all.isEmpty()) return null;
        RetrieveResult r = new RetrieveResult();
        r.getObjects().addAll(all.subList(0, Math.min(PAGE, all.size())));
        if (all.size() > PAGE) {
            r.setToken(newId(s));
            s.pages.put(r.getToken(), new ArrayList<ObjectContent>(all.subList(PAGE, all.size())));
        }
        return r;
    }

    private String newId(Session s) {
        return "session[" + s.id.substring(0, 8) + "]" + ids.incrementAndGet();
    }

    public ManagedObjectReference createContainerView(ManagedObjectReference viewManager, ManagedObjectReference container,
                                                      List<String> type, boolean recursive) {
        Session s = server.session();
        if (lookup(s, server.inventory(), container) == null) throw notFound(container);
        String id = newId(s);
        s.views.put(id, new View(container, new ArrayList<String>(type), recursive));
        return Wire.ref("ContainerView", id);
    }

    public void destroyView(ManagedObjectReference view) {
        if (server.session().views.remove(view.getValue()) == null) throw notFound(view);
    }

    public ManagedObjectReference createFilter(ManagedObjectReference collector, PropertyFilterSpec spec, boolean partialUpdates) {
        Session s = server.session();
        evaluate(s, server.inventory(), spec);
        String id = newId(s);
        synchronized (s) {
            s.filters.put(id, new Filter(spec, partialUpdates));
        }
        return Wire.ref("PropertyFilter", id);
    }

    /**
     * The event filter spec is ignored and the collector's latestPage is always null (see lookup),
     * whereas vCenter's collector pages the events that match the filter.
     */
    public ManagedObjectReference createCollectorForEvents(ManagedObjectReference eventManager, EventFilterSpec filter) {
        Session s = server.session();
        String id = newId(s);
        s.eventCollectors.add(id);
        return Wire.ref("EventHistoryCollector", id);
    }

    public void cancelWaitForUpdates(ManagedObjectReference collector) {
        Session s = server.session();
        synchronized (s) {
            s.cancels++;
            s.notifyAll();
        }
    }

    /**
     * Only maxWaitSeconds is read from the options: maxObjectUpdates is ignored and the set is
     * never truncated, whereas vCenter may cut an update set short at that limit and mark it
     * truncated.
     */
    public UpdateSet waitForUpdatesEx(ManagedObjectReference collector, String version, WaitOptions options) {
        Session s = server.session();
        Integer maxWait = options == null ? null : options.getMaxWaitSeconds();
        long deadline = maxWait == null ? Long.MAX_VALUE : System.currentTimeMillis() + 1000L * maxWait;
        boolean initial = version == null || version.isEmpty();
        synchronized (s) {
            if (!initial && !version.equals(Integer.toString(s.version)))
                throw new Wire.Fault("InvalidCollectorVersion", "The collector version " + version + " is not the current one.");
            long cancels = s.cancels;
            while (true) {
                Inventory inv = server.inventory();
                if (initial || inv != s.seen || !s.snapshots.keySet().equals(s.filters.keySet())) {
                    Map<String, Map<String, Snap>> now = new HashMap<String, Map<String, Snap>>();
                    UpdateSet set = new UpdateSet();
                    for (Map.Entry<String, Filter> f : s.filters.entrySet()) {
                        now.put(f.getKey(), evaluate(s, inv, f.getValue().spec));
                        Map<String, Snap> before = initial || !s.snapshots.containsKey(f.getKey())
                                ? Collections.<String, Snap>emptyMap() : s.snapshots.get(f.getKey());
                        PropertyFilterUpdate update = new PropertyFilterUpdate();
                        update.setFilter(Wire.ref("PropertyFilter", f.getKey()));
                        diff(before, now.get(f.getKey()), f.getValue().partialUpdates, update.getObjectSet());
                        if (!update.getObjectSet().isEmpty()) set.getFilterSet().add(update);
                    }
                    s.seen = inv;
                    s.snapshots = now;
                    if (initial || !set.getFilterSet().isEmpty()) {
                        set.setVersion(Integer.toString(++s.version));
                        set.setTruncated(false);
                        return set;
                    }
                }
                if (s.cancels != cancels) throw new Wire.Fault("RequestCanceled", "The request was canceled.");
                if (!server.active(s)) throw new Wire.Fault("NotAuthenticated", "The session is not authenticated.");
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    s.wait(Math.min(left, POLL_MS));
                } catch (InterruptedException e) {
                    throw new Wire.Fault("RequestCanceled", "The request was interrupted.");
                }
            }
        }
    }

    private static void diff(Map<String, Snap> before, Map<String, Snap> after, boolean partial, List<ObjectUpdate> out) {
        for (Map.Entry<String, Snap> a : after.entrySet()) {
            Snap old = before.get(a.getKey());
            List<String> changed = new ArrayList<String>();
            for (Map.Entry<String, Object> v : a.getValue().values.entrySet())
                if (old == null || !Arrays.equals(Wire.write(v.getValue()), Wire.write(old.values.get(v.getKey()))))
                    changed.add(v.getKey());
            if (changed.isEmpty()) continue;
            ObjectUpdate u = update(old == null ? ObjectUpdateKind.ENTER : ObjectUpdateKind.MODIFY, a.getValue().ref);
            for (String path : old == null || !partial ? a.getValue().values.keySet() : changed) {
                PropertyChange c = new PropertyChange();
                c.setName(path);
                c.setOp(PropertyChangeOp.ASSIGN);
                c.setVal(a.getValue().values.get(path));
                u.getChangeSet().add(c);
            }
            out.add(u);
        }
        for (Map.Entry<String, Snap> b : before.entrySet())
            if (!after.containsKey(b.getKey())) out.add(update(ObjectUpdateKind.LEAVE, b.getValue().ref));
    }

    private static ObjectUpdate update(ObjectUpdateKind kind, ManagedObjectReference ref) {
        ObjectUpdate u = new ObjectUpdate();
        u.setKind(kind);
        u.setObj(ref);
        return u;
    }

    /** The objects a filter spec selects that a property spec names, keyed by id, with the paths' values. */
    private Map<String, Snap> evaluate(Session s, Inventory inv, PropertyFilterSpec spec) {
        Map<String, Mo> reached = new LinkedHashMap<String, Mo>();
        for (ObjectSpec os : spec.getObjectSet()) {
            Mo start = lookup(s, inv, os.getObj());
            if (start == null) throw notFound(os.getObj());
            Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
            collectNames(os.getSelectSet(), named);
            if (!Boolean.TRUE.equals(os.getSkip())) reached.put(start.id, start);
            walk(s, inv, start, os.getSelectSet(), named, new HashSet<String>(), reached);
        }
        Map<String, Snap> out = new LinkedHashMap<String, Snap>();
        for (Mo mo : reached.values()) {
            Set<String> paths = null;
            for (PropertySpec ps : spec.getPropSet())
                if (isA(mo.type, ps.getType())) {
                    if (paths == null) paths = new LinkedHashSet<String>();
                    if (Boolean.TRUE.equals(ps.getAll())) paths.addAll(mo.props.keySet());
                    paths.addAll(ps.getPathSet());
                }
            if (paths == null) continue;
            Snap snap = new Snap(mo.ref());
            for (String path : paths) snap.values.put(path, value(mo, path));
            out.put(mo.id, snap);
        }
        return out;
    }

    private static void collectNames(List<SelectionSpec> set, Map<String, TraversalSpec> named) {
        for (SelectionSpec sel : set)
            if (sel instanceof TraversalSpec && sel.getName() != null && !named.containsKey(sel.getName())) {
                named.put(sel.getName(), (TraversalSpec) sel);
                collectNames(((TraversalSpec) sel).getSelectSet(), named);
            }
    }

    private void walk(Session s, Inventory inv, Mo from, List<SelectionSpec> set, Map<String, TraversalSpec> named,
                      Set<String> done, Map<String, Mo> reached) {
        for (SelectionSpec sel : set) {
            TraversalSpec ts = sel instanceof TraversalSpec ? (TraversalSpec) sel : named.get(sel.getName());
            if (ts == null || !isA(from.type, ts.getType())
                    || !done.add(from.id + "/" + ts.getName() + "/" + ts.getType() + "." + ts.getPath())) continue;
            for (ManagedObjectReference r : refs(value(from, ts.getPath()))) {
                Mo to = lookup(s, inv, r);
                if (to == null) continue;
                if (!Boolean.TRUE.equals(ts.getSkip())) reached.put(to.id, to);
                walk(s, inv, to, ts.getSelectSet(), named, done, reached);
            }
        }
    }

    /** An inventory object, or one of the session's container views and event collectors. */
    private Mo lookup(Session s, Inventory inv, ManagedObjectReference r) {
        if (r == null) return null;
        Mo m = inv.objects.get(r.getValue());
        if (m != null) return m;
        View v = s.views.get(r.getValue());
        if (v != null) {
            m = new Mo("ContainerView", r.getValue());
            m.props.put("view", contents(inv, v));
            return m;
        }
        if (s.eventCollectors.contains(r.getValue())) {
            m = new Mo("EventHistoryCollector", r.getValue());
            m.props.put("latestPage", null);
            return m;
        }
        return null;
    }

    private static ArrayOfManagedObjectReference contents(Inventory inv, View v) {
        ArrayOfManagedObjectReference out = new ArrayOfManagedObjectReference();
        Mo container = inv.objects.get(v.container.getValue());
        if (container != null) contents(inv, container, v, new HashSet<String>(), out.getManagedObjectReference());
        return out;
    }

    private static void contents(Inventory inv, Mo from, View v, Set<String> seen, List<ManagedObjectReference> out) {
        List<String> props = CONTAINS.get(from.type);
        if (props == null) return;
        for (String p : props)
            for (ManagedObjectReference r : refs(from.props.get(p))) {
                Mo c = inv.objects.get(r.getValue());
                if (c == null || !seen.add(c.id)) continue;
                boolean wanted = v.types.isEmpty();
                for (String t : v.types) wanted |= isA(c.type, t);
                if (wanted) out.add(c.ref());
                if (v.recursive) contents(inv, c, v, seen, out);
            }
    }

    private static boolean isA(String type, String wanted) {
        for (String t = type; t != null; t = SUPERTYPE.get(t)) if (t.equals(wanted)) return true;
        return false;
    }

    private static List<ManagedObjectReference> refs(Object value) {
        if (value instanceof ManagedObjectReference) return Collections.singletonList((ManagedObjectReference) value);
        if (value instanceof ArrayOfManagedObjectReference) return ((ArrayOfManagedObjectReference) value).getManagedObjectReference();
        return Collections.emptyList();
    }

    /** The value at a property path: a top-level property, then the data objects' getters. */
    private static Object value(Mo mo, String path) {
        if (mo.props.containsKey(path)) return mo.props.get(path);
        String[] parts = path.split("\\.");
        if (parts.length < 2 || !mo.props.containsKey(parts[0])) throw invalidProperty(mo, path);
        Object v = mo.props.get(parts[0]);
        Type type = null;
        for (int i = 1; i < parts.length && v != null; i++) {
            Method getter = getter(v.getClass(), parts[i]);
            if (getter == null) throw invalidProperty(mo, path);
            type = getter.getGenericReturnType();
            try {
                v = getter.invoke(v);
            } catch (ReflectiveOperationException e) {
                throw new Wire.Fault("SystemError", e.toString());
            }
        }
        return v instanceof List ? arrayOf((List<?>) v, type) : v;
    }

    private static Method getter(Class<?> c, String name) {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] {"get", "is"})
            try {
                return c.getMethod(prefix + suffix);
            } catch (NoSuchMethodException e) {
                // next prefix
            }
        return null;
    }

    /** A list as the property collector sends it: ArrayOfInt, ArrayOfGuestNicInfo and so on. */
    @SuppressWarnings("unchecked")
    private static Object arrayOf(List<?> list, Type type) {
        Class<?> element = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        String name = element == Integer.class ? "Int" : element.getSimpleName();
        try {
            Class<?> arrayType = Class.forName("com.vmware.vim25.ArrayOf" + name);
            Object array = arrayType.getConstructor().newInstance();
            ((List<Object>) arrayType.getMethod("get" + name).invoke(array)).addAll(list);
            return array;
        } catch (ReflectiveOperationException e) {
            throw new Wire.Fault("SystemError", e.toString());
        }
    }

    private static Wire.Fault invalidProperty(Mo mo, String path) {
        return new Wire.Fault("InvalidProperty", path + " is not a property of " + mo.type);
    }

    private static Wire.Fault notFound(ManagedObjectReference r) {
        return new Wire.Fault("ManagedObjectNotFound", "The object " + (r == null ? null : r.getType() + ":" + r.getValue())
                + " has already been deleted or has not been completely created");
    }
}
