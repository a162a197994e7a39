-- The functions and views that the reports and pages call, installed by db.Db.createSchemaIfEmpty
-- at each start (so every statement here can run again). Times are "timestamp without time zone"
-- in the JVM's zone, as Squeryl stores them; an open history row ends at 3000-01-01
-- (HistoryRange.FarFuture). A report period is half-open: [from, to).

-- UmSchema maps HostLatest and LicenseHostCount as tables, but nothing writes them: both are views
-- of the host histories. Squeryl's DDL has created them as tables, which go before the views come.
do $$
declare t text;
begin
  foreach t in array array['LicenseHostCount', 'HostLatest'] loop
    if exists (select from pg_class where relname = t and relkind = 'r'
               and relnamespace = current_schema()::regnamespace) then
      execute format('drop table %I', t);
    end if;
  end loop;
end $$;

-- schema.UmSchema's function nodes

-- betweenco(time, fromClosed, toOpen): the time lies in [fromClosed, toOpen).
create or replace function betweenco(t timestamp, from_closed timestamp, to_open timestamp)
  returns boolean language sql immutable
  as $$ select t >= from_closed and t < to_open $$;

-- capped(value, cap): the value, at most the cap; a null cap caps nothing.
create or replace function capped(val bigint, cap bigint) returns bigint language sql immutable
  as $$ select least(val, cap) $$;

-- ym(year, month): one sortable number, year * 100 + month (UmSchema.ymVal in SQL).
create or replace function ym(y int, m int) returns int language sql immutable
  as $$ select y * 100 + m $$;

create or replace function year(t timestamp) returns int language sql immutable
  as $$ select extract(year from t)::int $$;

create or replace function month(t timestamp) returns int language sql immutable
  as $$ select extract(month from t)::int $$;

-- Hosts: the current history row of each host still in the inventory (Licenses page, vCenters
-- column), and the number of such hosts on each license (Licenses page, license set details).

create or replace view "HostLatest" as
  select distinct on (h.id) h.id, hh.id "hhId", h.uuid, h."vcServerId", h.moref "moId", hh.time,
    hh."nextTime", hh."fullName", hh.version, hh.name, hh."licenseId", hh."memSize"
  from "Host" h
  join "HostHistory" hh on hh."hostId" = h.id
  where hh."nextTime" = '3000-01-01'
  order by h.id, hh.time desc;

create or replace view "LicenseHostCount" as
  select l.id, l.name, l.code,
    (select count(*) from "HostLatest" hl where hl."licenseId" = l.id)::int "numHosts"
  from "License" l;

-- billable_vm_history(from, to, licenseIds, memCapMb): the billable VM history of the period
-- (report/defs LicenseSelection.vhl). One row for each stretch in which a VM history row and a
-- history row of its host overlap, cut to the period and to now. Billable: the host's licence
-- category, as it stood then, is billable (VCPP, not Demo or Perpetual), the VM has no report
-- exclusion reason (a fault tolerance secondary), and with licenseIds given (the licences of the
-- selected licence sets; null: all) the host's licence is among them.
-- billingMem is the VM's memory (MB); billedVramMbh is that memory capped at memCapMb, times the
-- hours of the stretch, for a connected, powered-on VM (else 0).
create or replace function billable_vm_history(
    from_time timestamp, to_time timestamp, license_ids int[], mem_cap_mb int)
  returns table ("vcId" int, "vcIP" varchar, "vmId" int, "vcName" varchar,
    "guestHostName" varchar, "instanceUuid" varchar, moref varchar,
    "intervalStart" timestamp, "intervalEnd" timestamp, "intervalSeconds" float8,
    "vhNextTime" timestamp, "hhNextTime" timestamp, "connState" int, "powerState" int,
    "vmMemSize" bigint, "vmMemRes" bigint, "billingMem" bigint, "billedVramMbh" float8,
    "cpuCount" int, "hhName" varchar, "hhMemSize" bigint, nsx int, vrops boolean, vcd boolean,
    "licenseName" varchar)
  language sql stable
  as $$
  select vc.id, vc.host, vm.id, vm."vcName", vm."guestHostName", vm."instanceUuid", vm."moId",
    span.s, span.e, span.secs, vh."nextTime", hh."nextTime", vh."connState", vh."powerState",
    vh."vmMemSize", vh."vmMemRes", vh."vmMemSize",
    case when vh."connState" = 1 and vh."powerState" = 1
      then capped(vh."vmMemSize", mem_cap_mb) * span.secs / 3600 else 0 end,
    vh."cpuCount", hh.name, hh."memSize", vh."nsxUsageLicense", vh.vrops, hh.vcd, l.name
  from "VmHistory" vh
  join "Vm" vm on vm.id = vh."vmId"
  join "VcServer" vc on vc.id = vm."vcServerId"
  join "HostHistory" hh on hh."hostId" = vh."hostId"
    and hh.time < vh."nextTime" and vh.time < hh."nextTime"
  join "License" l on l.id = hh."licenseId"
  join "LicenseCategory" lc on lc.id = hh."licenseCategoryId"
  cross join lateral (
    select b.s, b.e, extract(epoch from b.e - b.s)::float8 secs
    from (select greatest(vh.time, hh.time, from_time) s,
                 least(vh."nextTime", hh."nextTime", to_time, localtimestamp) e) b
  ) span
  where vh.time < to_time and vh."nextTime" > from_time
    and hh.time < to_time and hh."nextTime" > from_time
    and span.s < span.e
    and lc.billable
    and vm."reportExclusionReason" is null
    and (license_ids is null or hh."licenseId" = any(license_ids))
  $$;

-- vm_counts_by_vc(from, to, licenseIds, memCapMb): the number of VMs with billable history in the
-- period, per vCenter (VcServer id) (Virtual Machines by Product Server, "# VMs under Management").
create or replace function vm_counts_by_vc(
    from_time timestamp, to_time timestamp, license_ids int[], mem_cap_mb int)
  returns table ("vcServerId" int, "numVms" bigint) language sql stable
  as $$
  select vhl."vcId", count(distinct vhl."vmId")
  from billable_vm_history(from_time, to_time, license_ids, mem_cap_mb) vhl
  group by vhl."vcId"
  $$;

-- vm_counts_by_vcd: the same count per vCloud Director server (VcdServer id), over the vCenters
-- attached to it (VcServer.vcdServerId).
create or replace function vm_counts_by_vcd(
    from_time timestamp, to_time timestamp, license_ids int[], mem_cap_mb int)
  returns table ("vcdServerId" int, "numVms" bigint) language sql stable
  as $$
  select vc."vcdServerId", sum(c."numVms")::bigint
  from vm_counts_by_vc(from_time, to_time, license_ids, mem_cap_mb) c
  join "VcServer" vc on vc.id = c."vcServerId" and vc."vcdServerId" > 0
  group by vc."vcdServerId"
  $$;

-- hosts_license_summary(vcServerId, from, to): each licence (name, key) that hosts of the vCenter
-- had in the period, with its licence category then (VCPP, Demo, Perpetual).
create or replace function hosts_license_summary(
    vc_server_id int, from_time timestamp, to_time timestamp)
  returns table ("licenseName" varchar, "licenseKey" varchar, "billingCategory" varchar)
  language sql stable
  as $$
  select distinct l.name, l.code, lc.name
  from "Host" h
  join "HostHistory" hh on hh."hostId" = h.id
  join "License" l on l.id = hh."licenseId"
  join "LicenseCategory" lc on lc.id = hh."licenseCategoryId"
  where h."vcServerId" = vc_server_id and hh.time < to_time and hh."nextTime" > from_time
  order by 1, 2, 3
  $$;

-- vsan_cluster_history(from, to): the vSAN history rows of the clusters that overlap the period
-- (Cluster History report). A row with negative usage records a cluster that could not be read
-- (VsanCollector sends -1): it holds no usage and is left out.
create or replace function vsan_cluster_history(from_time timestamp, to_time timestamp)
  returns table ("vcServerId" int, "clusterId" int, "startTime" timestamp, "endTime" timestamp,
    "vsanLicCategory" int, "usedTotalMb" bigint, "deDupEnabled" boolean, "erasureCoding" boolean,
    "stretchedClusterEnabled" boolean, "iopsLimitUsed" boolean)
  language sql stable
  as $$
  select h."vcServerId", h."clusterId", h."startTime", h."endTime", h."vsanLicCategory",
    h."usedTotalMb", h."deDupEnabled", h."erasureCoding", h."stretchedClusterEnabled",
    h."iopsLimitUsed"
  from "ClusterVsanHistory" h
  where h."startTime" < to_time and h."endTime" > from_time and h."usedTotalMb" >= 0
  $$;

-- vsan_space_usage(from, to, advanced, addon): each row of vsan_cluster_history in one usage class,
-- with the seconds it lasted within the period and until now. The classes are those of the report
-- headings (VsanClusterIntervals): deduplication or erasure coding makes it Advanced, a stretched
-- cluster or an IOPS limit adds the Add-on.
create or replace function vsan_space_usage(
    from_time timestamp, to_time timestamp, advanced boolean, addon boolean)
  returns table ("clusterId" int, "usedTotalMb" bigint, "intervalSeconds" float8)
  language sql stable
  as $$
  select c."clusterId", c."usedTotalMb",
    extract(epoch from least(c."endTime", to_time, localtimestamp)
                       - greatest(c."startTime", from_time))::float8
  from vsan_cluster_history(from_time, to_time) c
  where (c."deDupEnabled" or c."erasureCoding") = advanced
    and (c."stretchedClusterEnabled" or c."iopsLimitUsed") = addon
    and greatest(c."startTime", from_time) < least(c."endTime", to_time, localtimestamp)
  $$;

-- The four classes as the reports call them: vsan_space_usage_std_license,
-- vsan_space_usage_adv_license, vsan_space_usage_std_with_addon, vsan_space_usage_adv_with_addon.
do $$
declare c record;
begin
  for c in select * from (values ('std_license', false, false), ('adv_license', true, false),
      ('std_with_addon', false, true), ('adv_with_addon', true, true)) v (name, advanced, addon) loop
    execute format($f$
      create or replace function vsan_space_usage_%s(from_time timestamp, to_time timestamp)
        returns table ("clusterId" int, "usedTotalMb" bigint, "intervalSeconds" float8)
        language sql stable as $b$ select * from vsan_space_usage(from_time, to_time, %L, %L) $b$
      $f$, c.name, c.advanced, c.addon);
  end loop;
end $$;
