// Stand-in vCenter server (stubs/): the storage-policy, vSAN health, SRM and token-service calls,
// each computed from the inventory's storage profiles, clusters and protection groups.
package standin.vcenter;

import static standin.vcenter.Inventory.attr;
import static standin.vcenter.Inventory.children;
import static standin.vcenter.Inventory.constant;

import com.vmware.pbm.PbmCapabilityConstraintInstance;
import com.vmware.pbm.PbmCapabilityInstance;
import com.vmware.pbm.PbmCapabilityProfile;
import com.vmware.pbm.PbmCapabilityPropertyInstance;
import com.vmware.pbm.PbmCapabilitySubProfile;
import com.vmware.pbm.PbmCapabilitySubProfileConstraints;
import com.vmware.pbm.PbmComplianceResult;
import com.vmware.pbm.PbmPortType;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.pbm.PbmProfileResourceType;
import com.vmware.pbm.PbmServerObjectRef;
import com.vmware.pbm.PbmServiceInstanceContent;
import com.vmware.srm.SrmPortType;
import com.vmware.srm.SrmProtectionGroupInfo;
import com.vmware.srm.SrmProtectionGroupProtectedVm;
import com.vmware.srm.SrmProtectionGroupProtectionState;
import com.vmware.srm.SrmServiceInstanceContent;
import com.vmware.vim.sso.client.SsoTokenProvider;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VsanConfigInfoEx;
import com.vmware.vim25.VsanDataEfficiencyCapacityState;
import com.vmware.vim25.VsanDataEfficiencyConfig;
import com.vmware.vim25.VsanHealthPortType;
import com.vmware.vim25.VsanObjectSpaceSummary;
import com.vmware.vim25.VsanSpaceUsage;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import standin.wire.Wire;

final class Services {
    private final StandInVcenter server;

    Services(StandInVcenter server) {
        this.server = server;
    }

    private static Element byId(List<Element> elements, String id, String what) {
        for (Element e : elements) if (attr(e, "id", "").equals(id)) return e;
        throw new Wire.Fault("ManagedObjectNotFound", "No " + what + " " + id);
    }

    final class Pbm implements PbmPortType {
        private Element profile(PbmProfileId id) {
            server.session();
            return byId(server.inventory().profiles, id.getUniqueId(), "storage profile");
        }

        /**
         * Only the profile and compliance managers are filled in here; the other references that
         * vCenter's storage policy service puts in its service content stay null.
         */
        public PbmServiceInstanceContent pbmRetrieveServiceContent(ManagedObjectReference serviceInstance) {
            server.session();
            PbmServiceInstanceContent c = new PbmServiceInstanceContent();
            c.setProfileManager(Wire.ref("PbmProfileProfileManager", "ProfileManager"));
            c.setComplianceManager(Wire.ref("PbmComplianceManager", "complianceManager"));
            return c;
        }

        /**
         * The category argument is ignored: for the STORAGE resource type every storage profile in
         * the inventory is listed, whereas vCenter's profile manager returns only the profiles of
         * the requested category.
         */
        public List<PbmProfileId> pbmQueryProfile(ManagedObjectReference profileManager, PbmProfileResourceType resourceType, String category) {
            server.session();
            List<PbmProfileId> out = new ArrayList<PbmProfileId>();
            if ("STORAGE".equals(resourceType.getResourceType()))
                for (Element p : server.inventory().profiles) {
                    PbmProfileId id = new PbmProfileId();
                    id.setUniqueId(attr(p, "id", ""));
                    out.add(id);
                }
            return out;
        }

        public List<PbmProfile> pbmRetrieveContent(ManagedObjectReference profileManager, List<PbmProfileId> profileIds) {
            List<PbmProfile> out = new ArrayList<PbmProfile>();
            for (PbmProfileId id : profileIds) {
                Element p = profile(id);
                PbmCapabilitySubProfile sub = new PbmCapabilitySubProfile();
                sub.setName(attr(p, "subProfile", "VSAN"));
                for (Element c : children(p, "capability")) {
                    String value = attr(c, "value", "");
                    PbmCapabilityPropertyInstance property = new PbmCapabilityPropertyInstance();
                    property.setId(attr(c, "id", ""));
                    property.setValue(value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
                    PbmCapabilityConstraintInstance constraint = new PbmCapabilityConstraintInstance();
                    constraint.getPropertyInstance().add(property);
                    PbmCapabilityInstance capability = new PbmCapabilityInstance();
                    capability.getConstraint().add(constraint);
                    sub.getCapability().add(capability);
                }
                PbmCapabilitySubProfileConstraints constraints = new PbmCapabilitySubProfileConstraints();
                constraints.getSubProfiles().add(sub);
                PbmCapabilityProfile profile = new PbmCapabilityProfile();
                profile.setProfileId(id);
                profile.setName(attr(p, "name", id.getUniqueId()));
                profile.setConstraints(constraints);
                out.add(profile);
            }
            return out;
        }

        public List<PbmServerObjectRef> pbmQueryAssociatedEntity(ManagedObjectReference profileManager, PbmProfileId id, String entityType) {
            List<PbmServerObjectRef> out = new ArrayList<PbmServerObjectRef>();
            for (Element vm : children(profile(id), "vm"))
                if ("virtualMachine".equals(entityType)) {
                    PbmServerObjectRef r = new PbmServerObjectRef();
                    r.setObjectType(entityType);
                    r.setKey(attr(vm, "ref", ""));
                    out.add(r);
                }
            return out;
        }

        public List<PbmComplianceResult> pbmCheckCompliance(ManagedObjectReference complianceManager, List<PbmServerObjectRef> entities, PbmProfileId id) {
            List<Element> vms = children(profile(id), "vm");
            List<PbmComplianceResult> out = new ArrayList<PbmComplianceResult>();
            for (PbmServerObjectRef entity : entities) {
                PbmComplianceResult r = new PbmComplianceResult();
                r.setEntity(entity);
                r.setComplianceStatus("notApplicable");
                for (Element vm : vms)
                    if (attr(vm, "ref", "").equals(entity.getKey())) r.setComplianceStatus(attr(vm, "status", "compliant"));
                out.add(r);
            }
            return out;
        }
    }

    final class Vsan implements VsanHealthPortType {
        private Element cluster(ManagedObjectReference cluster, boolean vsanOnly) {
            server.session();
            Element e = server.inventory().clusters.get(cluster.getValue());
            if (e == null) throw new Wire.Fault("ManagedObjectNotFound", "No cluster " + cluster.getValue());
            if (vsanOnly && !Boolean.parseBoolean(attr(e, "vsan", "false")))
                throw new Wire.Fault("NotSupported", "vSAN is not enabled on cluster " + cluster.getValue());
            return e;
        }

        /** usedBytes, or else what the cluster's vsan datastores have in use. */
        private long used(ManagedObjectReference cluster) {
            Element e = cluster(cluster, true);
            if (e.hasAttribute("usedBytes")) return Long.parseLong(e.getAttribute("usedBytes"));
            Inventory inv = server.inventory();
            long used = 0;
            ArrayOfManagedObjectReference stores = (ArrayOfManagedObjectReference) inv.objects.get(cluster.getValue()).props.get("datastore");
            for (ManagedObjectReference ds : stores.getManagedObjectReference()) {
                DatastoreSummary s = (DatastoreSummary) inv.objects.get(ds.getValue()).props.get("summary");
                if ("vsan".equalsIgnoreCase(s.getType())) used += s.getCapacity() - s.getFreeSpace();
            }
            return used;
        }

        /**
         * Only the enabled flag and the dedup setting are reported; other parts of vCenter's vSAN
         * configuration, such as compression, stay unset in this stub.
         */
        public VsanConfigInfoEx vsanClusterGetConfig(ManagedObjectReference system, ManagedObjectReference cluster) {
            Element e = cluster(cluster, false);
            boolean enabled = Boolean.parseBoolean(attr(e, "vsan", "false"));
            VsanDataEfficiencyConfig efficiency = new VsanDataEfficiencyConfig();
            efficiency.setDedupEnabled(enabled && Boolean.parseBoolean(attr(e, "dedup", "false")));
            VsanConfigInfoEx c = new VsanConfigInfoEx();
            c.setEnabled(enabled);
            c.setDataEfficiencyConfig(efficiency);
            return c;
        }

        public List<ManagedObjectReference> vsanVcGetWitnessHosts(ManagedObjectReference system, ManagedObjectReference cluster) {
            List<ManagedObjectReference> out = new ArrayList<ManagedObjectReference>();
            for (String host : attr(cluster(cluster, true), "witness", "").split(","))
                if (!host.trim().isEmpty()) out.add(Wire.ref("HostSystem", host.trim()));
            return out;
        }

        public VsanDataEfficiencyCapacityState queryClusterDataEfficiencyCapacityState(ManagedObjectReference system, ManagedObjectReference cluster) {
            Element e = cluster(cluster, true);
            VsanDataEfficiencyCapacityState s = new VsanDataEfficiencyCapacityState();
            s.setPhysicalCapacityUsed(e.hasAttribute("physicalUsedBytes") ? Long.parseLong(e.getAttribute("physicalUsedBytes")) : used(cluster));
            return s;
        }

        /**
         * Only the overview's used bytes are filled in, whereas vCenter's space usage result also
         * carries total and free capacity.
         */
        public VsanSpaceUsage vsanQuerySpaceUsage(ManagedObjectReference system, ManagedObjectReference cluster) {
            VsanObjectSpaceSummary overview = new VsanObjectSpaceSummary();
            overview.setUsedB(used(cluster));
            VsanSpaceUsage u = new VsanSpaceUsage();
            u.setSpaceOverview(overview);
            return u;
        }
    }

    final class Srm implements SrmPortType {
        private Element group(ManagedObjectReference group) {
            server.session();
            return byId(server.inventory().groups, group.getValue(), "protection group");
        }

        public SrmServiceInstanceContent retrieveContent(ManagedObjectReference serviceInstance) {
            server.session();
            SrmServiceInstanceContent c = new SrmServiceInstanceContent();
            c.setProtection(Wire.ref("SrmProtection", "protection"));
            return c;
        }

        /**
         * The locale argument is ignored here.
         */
        public void srmLoginLocale(ManagedObjectReference serviceInstance, String userName, String password, String locale) {
            server.login(userName, password);
        }

        public void srmLogoutLocale(ManagedObjectReference serviceInstance) {
            server.logout();
        }

        public List<ManagedObjectReference> listProtectionGroups(ManagedObjectReference protection) {
            server.session();
            List<ManagedObjectReference> out = new ArrayList<ManagedObjectReference>();
            for (Element g : server.inventory().groups) out.add(Wire.ref("SrmProtectionGroup", attr(g, "id", "")));
            return out;
        }

        public SrmProtectionGroupInfo getInfo(ManagedObjectReference group) {
            Element g = group(group);
            SrmProtectionGroupInfo info = new SrmProtectionGroupInfo();
            info.setName(attr(g, "name", attr(g, "id", "")));
            info.setDescription(attr(g, "description", ""));
            info.setType(attr(g, "type", "vr"));
            return info;
        }

        public SrmProtectionGroupProtectionState getProtectionState(ManagedObjectReference group) {
            return constant(SrmProtectionGroupProtectionState.class, attr(group(group), "state", "ready"));
        }

        public List<SrmProtectionGroupProtectedVm> listProtectedVms(ManagedObjectReference group) {
            List<SrmProtectionGroupProtectedVm> out = new ArrayList<SrmProtectionGroupProtectedVm>();
            for (Element v : children(group(group), "vm")) {
                SrmProtectionGroupProtectedVm p = new SrmProtectionGroupProtectedVm();
                p.setVm(Wire.ref("VirtualMachine", attr(v, "ref", "")));
                p.setProtectedVm(Wire.ref("SrmProtectedVm", group.getValue() + "-" + attr(v, "ref", "")));
                p.setState(attr(v, "state", "ok"));
                if (v.hasAttribute("peer")) p.setPeerProtectedVm(Wire.ref("VirtualMachine", v.getAttribute("peer")));
                p.setPeerState(attr(v, "peerState", "ok"));
                out.add(p);
            }
            return out;
        }
    }

    final class Sts implements SsoTokenProvider.Sts {
        public String issue(String userName, String password) {
            return server.issueToken(userName, password);
        }
    }
}
