// Stand-in vCenter server (stubs/): the inventory file, read with the JDK's DOM parser into managed
// objects holding the properties the collectors read, and the licences, extensions, storage profiles,
// SRM protection groups and vSAN figures. The README section "Stand-in vCenter server" gives the format.
package standin.vcenter;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfCustomFieldValue;
import com.vmware.vim25.ArrayOfExtension;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfTag;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.Tag;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineStorageInfo;
import com.vmware.vim25.VirtualMachineSummary;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import standin.wire.Wire;

/**
 * Parses the inventory XML, whose root must carry user and password, into managed objects keyed by
 * id, and rejects any id used twice. Each datacenter gets vm, host, datastore and network folders.
 * Each cluster or standalone compute resource gets the datacenter's datastores and networks, a
 * root resource pool, its hosts, and then nested pools, vApps and VMs. Because of this build
 * order, a folder, host or network an element names by id must already be built. Missing ids come
 * from one counter shared by all entities, so the root folder is group-d1 and the first datacenter
 * datacenter-2, and names default to the id. State attributes go through constant, which turns
 * camelCase into upper snake case (poweredOn becomes POWERED_ON), so an unknown value or a
 * non-numeric size throws while the inventory is built. Licences are read after all datacenters so
 * their assignments can find entity names, while storage profiles, protection groups and cluster
 * elements are kept as raw DOM elements.
 */
final class Inventory {
    static final String PROPERTY_COLLECTOR = "propertyCollector";
    static final String[] MANAGERS = {"SessionManager", "ViewManager", "EventManager", "LicenseManager",
        "LicenseAssignmentManager", "ExtensionManager"};

    /** A managed object: its type, id and top-level properties (lists as ArrayOf... values). */
    static final class Mo {
        final String type;
        final String id;
        final Map<String, Object> props = new LinkedHashMap<String, Object>();

        Mo(String type, String id) {
            this.type = type;
            this.id = id;
        }

        ManagedObjectReference ref() {
            return Wire.ref(type, id);
        }
    }

    final String user;
    final String password;
    final AboutInfo about = new AboutInfo();
    final String rootFolder;
    final Map<String, Mo> objects = new LinkedHashMap<String, Mo>();
    final List<LicenseAssignmentManagerLicenseAssignment> assignments = new ArrayList<LicenseAssignmentManagerLicenseAssignment>();
    final List<Element> profiles;
    final List<Element> groups;
    /** The cluster elements (vSAN figures) by cluster id. */
    final Map<String, Element> clusters = new HashMap<String, Element>();
    private int next;

    Inventory(byte[] xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        if (!root.hasAttribute("user") || !root.hasAttribute("password"))
            throw new IllegalArgumentException("<vcenter> needs the attributes user and password");
        user = root.getAttribute("user");
        password = root.getAttribute("password");
        about.setVersion(attr(root, "version", "6.7.0"));
        about.setApiType(attr(root, "apiType", "VirtualCenter"));
        about.setFullName(attr(root, "fullName", "VMware vCenter Server " + about.getVersion()));
        about.setInstanceUuid(attr(root, "instanceUuid", uuid("vcenter", attr(root, "name", "vcenter"))));
        for (String m : MANAGERS) add(new Mo(m, m));
        add(new Mo("PropertyCollector", PROPERTY_COLLECTOR));
        objects.get("LicenseManager").props.put("licenseAssignmentManager", objects.get("LicenseAssignmentManager").ref());
        Mo top = entity("Folder", null, "group-d", "Datacenters", null, null);
        rootFolder = top.id;
        list(top, "childEntity");
        for (Element dc : children(root, "datacenter")) datacenter(dc, top);
        for (Element l : children(root, "license")) license(l);
        ArrayOfExtension extensions = new ArrayOfExtension();
        for (Element x : children(root, "extension")) extensions.getExtension().add(extension(x));
        objects.get("ExtensionManager").props.put("extensionList", extensions);
        profiles = children(root, "storageProfile");
        groups = children(root, "protectionGroup");
    }

    private void add(Mo m) {
        if (objects.put(m.id, m) != null) throw new IllegalArgumentException("id " + m.id + " is used twice");
    }

    /** A new entity with a name and parent; it is also added to the parent's list property listProp. */
    private Mo entity(String type, Element e, String idPrefix, String defaultName, Mo parent, String listProp) {
        Mo m = new Mo(type, attr(e, "id", idPrefix + (++next)));
        add(m);
        m.props.put("name", attr(e, "name", defaultName == null ? m.id : defaultName));
        m.props.put("parent", parent == null ? null : parent.ref());
        if (listProp != null) list(parent, listProp).add(m.ref());
        return m;
    }

    private static List<ManagedObjectReference> list(Mo m, String prop) {
        if (!m.props.containsKey(prop)) m.props.put(prop, new ArrayOfManagedObjectReference());
        return ((ArrayOfManagedObjectReference) m.props.get(prop)).getManagedObjectReference();
    }

    private Mo object(String id, String type) {
        Mo m = objects.get(id);
        if (m == null || !m.type.equals(type)) throw new IllegalArgumentException("no " + type + " with id " + id);
        return m;
    }

    private void datacenter(Element e, Mo rootFolder) {
        Mo dc = entity("Datacenter", e, "datacenter-", null, rootFolder, "childEntity");
        Mo vmFolder = folder(null, "vm", dc);
        for (String kind : new String[] {"host", "datastore", "network"}) folder(null, kind, dc);
        Mo datastoreFolder = objects.get(((ManagedObjectReference) dc.props.get("datastoreFolder")).getValue());
        Mo networkFolder = objects.get(((ManagedObjectReference) dc.props.get("networkFolder")).getValue());
        for (Element d : children(e, "datastore")) {
            Mo ds = entity("Datastore", d, "datastore-", null, datastoreFolder, "childEntity");
            DatastoreSummary s = new DatastoreSummary();
            s.setType(attr(d, "type", "VMFS"));
            s.setCapacity(Long.parseLong(attr(d, "capacity", "0")));
            s.setFreeSpace(Long.parseLong(attr(d, "freeSpace", "0")));
            ds.props.put("summary", s);
            list(dc, "datastore").add(ds.ref());
        }
        for (Element n : children(e, "network")) {
            Mo net = entity("Network", n, "network-", null, networkFolder, "childEntity");
            list(net, "vm");
            list(dc, "network").add(net.ref());
        }
        list(dc, "datastore");
        list(dc, "network");
        vmFolders(e, vmFolder);
        Mo hostFolder = objects.get(((ManagedObjectReference) dc.props.get("hostFolder")).getValue());
        for (Element c : children(e, "cluster", "computeResource")) computeResource(c, dc, hostFolder, vmFolder);
    }

    /** A datacenter's folder of one kind (e null), or a VM folder under a folder. */
    private Mo folder(Element e, String kind, Mo parent) {
        String prefix = kind == null || kind.equals("vm") ? "group-v" : kind.equals("datastore") ? "group-s" : "group-" + kind.charAt(0);
        Mo f = entity("Folder", e, prefix, kind, parent,
                parent.type.equals("Folder") ? "childEntity" : null);
        if (kind != null) parent.props.put(kind + "Folder", f.ref());
        list(f, "childEntity");
        return f;
    }

    private void vmFolders(Element e, Mo parent) {
        for (Element f : children(e, "folder")) vmFolders(f, folder(f, null, parent));
    }

    private void computeResource(Element c, Mo dc, Mo hostFolder, Mo vmFolder) {
        boolean cluster = c.getTagName().equals("cluster");
        Mo cr = entity(cluster ? "ClusterComputeResource" : "ComputeResource", c, cluster ? "domain-c" : "domain-s", null,
                hostFolder, "childEntity");
        list(cr, "host");
        list(cr, "datastore").addAll(list(dc, "datastore"));
        list(cr, "network").addAll(list(dc, "network"));
        ArrayOfCustomFieldValue values = new ArrayOfCustomFieldValue();
        for (Element v : children(c, "customValue")) {
            CustomFieldStringValue s = new CustomFieldStringValue();
            s.setKey(Integer.parseInt(attr(v, "key", "0")));
            s.setValue(attr(v, "value", ""));
            values.getCustomFieldValue().add(s);
        }
        cr.props.put("customValue", values);
        Mo rootPool = pool("ResourcePool", null, cr, cr, vmFolder);
        cr.props.put("resourcePool", rootPool.ref());
        for (Element h : children(c, "host")) host(h, cr);
        contents(c, rootPool, cr, vmFolder);
        if (cluster) clusters.put(cr.id, c);
    }

    private static boolean isPool(Mo m) {
        return m.type.equals("ResourcePool") || m.type.equals("VirtualApp");
    }

    private Mo pool(String type, Element e, Mo parent, Mo cr, Mo vmFolder) {
        boolean vApp = type.equals("VirtualApp");
        Mo p = entity(type, e, vApp ? "resgroup-v" : "resgroup-", "Resources", parent, isPool(parent) ? "resourcePool" : null);
        list(p, "resourcePool");
        list(p, "vm");
        ResourceConfigSpec config = new ResourceConfigSpec();
        config.setEntity(p.ref());
        p.props.put("config", config);
        p.props.put("owner", cr.ref());
        if (vApp) {
            boolean nested = parent.type.equals("VirtualApp");
            Mo folder = folderOf(e, nested ? null : vmFolder);
            if (folder != null) list(folder, "childEntity").add(p.ref());
            p.props.put("parentFolder", folder == null ? null : folder.ref());
            p.props.put("parentVApp", nested ? parent.ref() : null);
        }
        return p;
    }

    private Mo folderOf(Element e, Mo otherwise) {
        return e.hasAttribute("folder") ? object(e.getAttribute("folder"), "Folder") : otherwise;
    }

    private void contents(Element e, Mo pool, Mo cr, Mo vmFolder) {
        for (Element k : children(e, "resourcePool", "vapp", "vm")) {
            if (k.getTagName().equals("vm")) vm(k, pool, cr, vmFolder);
            else contents(k, pool(k.getTagName().equals("vapp") ? "VirtualApp" : "ResourcePool", k, pool, cr, vmFolder), cr, vmFolder);
        }
    }

    private void host(Element h, Mo cr) {
        Mo m = entity("HostSystem", h, "host-", null, cr, "host");
        list(m, "vm");
        HostSystemInfo systemInfo = new HostSystemInfo();
        systemInfo.setUuid(attr(h, "uuid", uuid("host", m.id)));
        HostHardwareInfo hardware = new HostHardwareInfo();
        hardware.setSystemInfo(systemInfo);
        hardware.setMemorySize(Long.parseLong(attr(h, "memorySize", "68719476736")));
        AboutInfo product = new AboutInfo();
        product.setVersion(attr(h, "version", "6.7.0"));
        product.setFullName(attr(h, "fullName", "VMware ESXi " + product.getVersion()));
        product.setApiType("HostAgent");
        HostConfigSummary config = new HostConfigSummary();
        config.setProduct(product);
        HostRuntimeInfo runtime = new HostRuntimeInfo();
        runtime.setConnectionState(constant(HostSystemConnectionState.class, attr(h, "connectionState", "connected")));
        runtime.setPowerState(constant(HostSystemPowerState.class, attr(h, "powerState", "poweredOn")));
        runtime.setInMaintenanceMode(Boolean.parseBoolean(attr(h, "inMaintenanceMode", "false")));
        HostListSummary summary = new HostListSummary();
        summary.setConfig(config);
        summary.setRuntime(runtime);
        m.props.put("hardware", hardware);
        m.props.put("summary", summary);
    }

    private void vm(Element v, Mo pool, Mo cr, Mo vmFolder) {
        boolean inVApp = pool.type.equals("VirtualApp");
        Mo folder = folderOf(v, inVApp ? null : vmFolder);
        Mo m = entity("VirtualMachine", v, "vm-", null, folder, folder == null ? null : "childEntity");
        m.props.put("parentVApp", inVApp ? pool.ref() : null);
        m.props.put("resourcePool", pool.ref());
        list(pool, "vm").add(m.ref());
        List<ManagedObjectReference> hosts = list(cr, "host");
        Mo host = v.hasAttribute("host") ? object(v.getAttribute("host"), "HostSystem")
                : hosts.isEmpty() ? null : objects.get(hosts.get(0).getValue());
        if (host != null) list(host, "vm").add(m.ref());
        VirtualHardware hardware = new VirtualHardware();
        GuestInfo guest = new GuestInfo();
        String firstIp = null;
        for (Element n : children(v, "nic")) {
            VirtualEthernetCard card = new VirtualEthernetCard();
            card.setMacAddress(attr(n, "mac", null));
            hardware.getDevice().add(card);
            GuestNicInfo nic = new GuestNicInfo();
            for (String ip : attr(n, "ip", "").split(",")) if (!ip.trim().isEmpty()) nic.getIpAddress().add(ip.trim());
            guest.getNet().add(nic);
            if (firstIp == null && !nic.getIpAddress().isEmpty()) firstIp = nic.getIpAddress().get(0);
            if (n.hasAttribute("network")) {
                Mo net = object(n.getAttribute("network"), "Network");
                list(net, "vm").add(m.ref());
                list(m, "network").add(net.ref());
            }
        }
        list(m, "network");
        VirtualMachineConfigSummary config = new VirtualMachineConfigSummary();
        config.setTemplate(Boolean.parseBoolean(attr(v, "template", "false")));
        config.setMemorySizeMB(Integer.valueOf(attr(v, "memoryMB", "1024")));
        config.setMemoryReservation(Integer.valueOf(attr(v, "memoryReservation", "0")));
        config.setNumCpu(Integer.valueOf(attr(v, "numCpu", "1")));
        config.setNumEthernetCards(hardware.getDevice().size());
        config.setUuid(attr(v, "uuid", uuid("bios", m.id)));
        config.setInstanceUuid(attr(v, "instanceUuid", uuid("instance", m.id)));
        config.setGuestFullName(attr(v, "guestFullName", null));
        if (v.hasAttribute("productName")) {
            VAppProductInfo product = new VAppProductInfo();
            product.setName(v.getAttribute("productName"));
            config.setProduct(product);
        }
        if (v.hasAttribute("ftRole")) {
            FaultToleranceConfigInfo ft = new FaultToleranceConfigInfo();
            ft.setRole(Integer.parseInt(v.getAttribute("ftRole")));
            config.setFtInfo(ft);
        }
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setHost(host == null ? null : host.ref());
        runtime.setPowerState(constant(VirtualMachinePowerState.class, attr(v, "powerState", "poweredOn")));
        runtime.setConnectionState(constant(VirtualMachineConnectionState.class, attr(v, "connectionState", "connected")));
        VirtualMachineGuestSummary guestSummary = new VirtualMachineGuestSummary();
        guestSummary.setGuestFullName(attr(v, "guestFullName", null));
        guestSummary.setHostName(attr(v, "guestHostName", null));
        guestSummary.setIpAddress(attr(v, "ipAddress", firstIp));
        VirtualMachineSummary summary = new VirtualMachineSummary();
        summary.setConfig(config);
        summary.setRuntime(runtime);
        summary.setGuest(guestSummary);
        VirtualMachineConfigInfo configInfo = new VirtualMachineConfigInfo();
        configInfo.setAnnotation(attr(v, "annotation", null));
        configInfo.setMemoryAllocation(new ResourceAllocationInfo());
        configInfo.setHardware(hardware);
        ArrayOfTag tags = new ArrayOfTag();
        for (String t : attr(v, "tags", "").split(","))
            if (!t.trim().isEmpty()) {
                Tag tag = new Tag();
                tag.setKey(t.trim());
                tags.getTag().add(tag);
            }
        m.props.put("summary", summary);
        m.props.put("runtime", runtime);
        m.props.put("config", configInfo);
        m.props.put("guest", guest);
        m.props.put("storage", new VirtualMachineStorageInfo());
        m.props.put("tag", tags);
    }

    private void license(Element l) {
        LicenseManagerLicenseInfo info = new LicenseManagerLicenseInfo();
        info.setLicenseKey(attr(l, "key", ""));
        info.setName(attr(l, "name", ""));
        info.setEditionKey(attr(l, "editionKey", ""));
        info.setCostUnit(attr(l, "costUnit", ""));
        info.setTotal(Integer.parseInt(attr(l, "total", "0")));
        List<Element> assigned = children(l, "assignment");
        info.setUsed(Integer.valueOf(attr(l, "used", Integer.toString(assigned.size()))));
        for (Element a : assigned) {
            Mo entity = objects.get(attr(a, "entity", ""));
            LicenseAssignmentManagerLicenseAssignment x = new LicenseAssignmentManagerLicenseAssignment();
            x.setEntityId(attr(a, "entity", ""));
            x.setEntityDisplayName(attr(a, "displayName", entity == null ? null : (String) entity.props.get("name")));
            boolean host = entity != null && entity.type.equals("HostSystem");
            x.setScope(attr(a, "scope", host ? about.getInstanceUuid() : null));
            x.setAssignedLicense(info);
            for (String p : new String[] {"ProductName", "ProductVersion"}) {
                String value = attr(a, Character.toLowerCase(p.charAt(0)) + p.substring(1), null);
                if (value == null) continue;
                KeyAnyValue kv = new KeyAnyValue();
                kv.setKey(p);
                kv.setValue(value);
                x.getProperties().add(kv);
            }
            assignments.add(x);
        }
    }

    private static Extension extension(Element x) {
        Extension e = new Extension();
        e.setKey(attr(x, "key", ""));
        e.setVersion(attr(x, "version", ""));
        if (x.hasAttribute("url")) {
            ExtensionServerInfo server = new ExtensionServerInfo();
            server.setUrl(x.getAttribute("url"));
            server.setServerThumbprint(attr(x, "thumbprint", null));
            e.getServer().add(server);
        }
        if (x.hasAttribute("clientUrl")) {
            ExtensionClientInfo client = new ExtensionClientInfo();
            client.setUrl(x.getAttribute("clientUrl"));
            e.getClient().add(client);
        }
        return e;
    }

    /** The enum constant of an API value such as "poweredOn" (POWERED_ON). */
    static <E extends Enum<E>> E constant(Class<E> type, String value) {
        return Enum.valueOf(type, value.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase());
    }

    static String attr(Element e, String name, String otherwise) {
        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : otherwise;
    }

    static List<Element> children(Element e, String... tags) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && Arrays.asList(tags).contains(((Element) n).getTagName())) out.add((Element) n);
        return out;
    }

    private static String uuid(String kind, String id) {
        return UUID.nameUUIDFromBytes((kind + ":" + id).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
