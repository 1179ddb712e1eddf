/*
 * Defines a read-only, top-level list of six interview role presets, built once and kept in
 * declaration order. Each preset has a short id, a short label, a display name, a Markdown file
 * name, a single comma-separated skill tag string and five prompts. Each prompt is a Pair made
 * with `to`: a short label first and the full prompt text second. The list holds only literals, so
 * its content is the same on every run and nothing in this code changes it.
 */
package com.obvenor.windesk.data

/**
 * Every id differs from the others, and in each entry docFileName is the id plus ".md", for
 * example "network-security" gives "network-security.md". Any edit to an id or a file name has to
 * keep these two in step if that pattern is relied on. The prompt labels are distinct within one
 * preset but repeat across presets: "Intro" is first in all six, and "Why Switch" appears in two.
 * So a label identifies a prompt only together with its preset. skillTags is one string rather
 * than a list; in the first entry it holds 11 tags separated by ", ".
 */
val BUILTIN_ROLES: List<RolePreset> = listOf(
    RolePreset(
        id = "m365-admin",
        shortLabel = "M365",
        displayName = "Microsoft 365 & Entra ID Administrator",
        docFileName = "m365-admin.md",
        skillTags = "Microsoft 365, Entra ID, Intune, Conditional Access, Autopilot, Exchange Online, SPF, DKIM, DMARC, Defender for Office 365, PowerShell",
        prompts = listOf(
            "Intro" to "Give a crisp 30-second intro tailored for an M365 & Entra ID Administrator role.",
            "Cond Access" to "Explain how I design, test in Report-Only, and enforce Entra ID Conditional Access & MFA.",
            "Intune MDM" to "Explain my Intune Autopilot, compliance policies, BitLocker, and MAM experience.",
            "Mail Sec" to "Explain Exchange Online mail flow, SPF, DKIM, DMARC, and compromised account remediation.",
            "Why Switch" to "Give a positive, concise answer for why I am looking for a new M365 role."
        )
    ),
    RolePreset(
        id = "google-workspace",
        shortLabel = "GWS",
        displayName = "Google Workspace Administrator",
        docFileName = "google-workspace.md",
        skillTags = "Google Workspace, Admin Console, Organizational Units, Context-Aware Access, SAML, Gmail, SPF, DKIM, DMARC, Google Vault, Drive DLP, GAM",
        prompts = listOf(
            "Intro" to "Give a crisp 30-second intro tailored for a Google Workspace Administrator role.",
            "OUs & SSO" to "Explain how I structure Google Workspace OUs, groups, 2SV, and SAML SSO.",
            "Gmail Sec" to "Explain Gmail SPF/DKIM/DMARC, dual delivery routing, and Email Log Search troubleshooting.",
            "DLP & Vault" to "Explain Google Drive DLP rules, external sharing policies, and Google Vault holds/offboarding.",
            "GAM Auto" to "Explain how I automate onboarding, offboarding, and Drive transfers using GAM."
        )
    ),
    RolePreset(
        id = "network-security",
        shortLabel = "NetSec",
        displayName = "Network & Perimeter Security Engineer",
        docFileName = "network-security.md",
        skillTags = "FortiGate, Palo Alto, IPSec, IKEv2, SSL VPN, VLAN, 802.1X, NAC, IDS, IPS, Wireshark, tcpdump, NAT",
        prompts = listOf(
            "Intro" to "Give a crisp 30-second intro tailored for a Network Security Engineer role.",
            "IPSec VPN" to "Explain how I configure and troubleshoot site-to-site IPSec VPN Phase 1 and Phase 2.",
            "Firewall" to "Explain firewall rule hardening, NAT, SSL inspection, and rule-base audits.",
            "Segmentation" to "Explain VLAN segmentation, inter-VLAN ACLs, and 802.1X NAC lateral movement prevention.",
            "Packet Debug" to "Explain how I troubleshoot latency, packet drops, or blocked traffic with Wireshark/tcpdump."
        )
    ),
    RolePreset(
        id = "cloud-security",
        shortLabel = "CloudSec",
        displayName = "Cloud & IAM Security Engineer",
        docFileName = "cloud-security.md",
        skillTags = "Azure, AWS, IAM, RBAC, PIM, JIT, Defender for Cloud, CSPM, NSG, Private Endpoint, Key Vault, Sentinel, CloudTrail",
        prompts = listOf(
            "Intro" to "Give a crisp 30-second intro tailored for a Cloud & IAM Security Engineer role.",
            "IAM & PIM" to "Explain least-privilege RBAC, Privileged Identity Management JIT, and break-glass accounts.",
            "CSPM" to "Explain how I improve Secure Score and remediate public storage or open NSG misconfigurations.",
            "Secrets" to "Explain managed identities, Key Vault / KMS rotation, and Private Endpoints.",
            "Cloud SIEM" to "Explain how I monitor CloudTrail / Azure Activity logs for impossible travel and privilege abuse."
        )
    ),
    RolePreset(
        id = "cybersecurity-soc",
        shortLabel = "SOC",
        displayName = "Cybersecurity & SOC Analyst",
        docFileName = "cybersecurity-soc.md",
        skillTags = "SIEM, EDR, Microsoft Sentinel, Defender XDR, CrowdStrike, Splunk, MITRE ATT&CK, Phishing, Qualys, Nessus, IOC, RCA",
        prompts = listOf(
            "Intro" to "Give a crisp 30-second intro tailored for a Cybersecurity / SOC Analyst role.",
            "Phishing IR" to "Walk through how I investigate email headers, purge phishing campaigns, and revoke tokens.",
            "EDR Triage" to "Explain how I triage EDR alerts, inspect process trees, and isolate compromised hosts.",
            "Vuln Mgmt" to "Explain vulnerability scanning prioritization, patching SLAs, and remediation verification.",
            "MITRE/SIEM" to "Explain SIEM alert correlation, false-positive tuning, and RCA documentation."
        )
    ),
    RolePreset(
        id = "it-systems-umbrella",
        shortLabel = "All-Role",
        displayName = "IT Systems & Cloud Identity Engineer",
        docFileName = "it-systems-umbrella.md",
        skillTags = "Microsoft 365, Entra ID, Intune, Google Workspace, Conditional Access, Defender XDR, Firewall, VPN, SIEM, PowerShell",
        prompts = listOf(
            "Intro" to "Give a cohesive 30-second intro uniting M365, Google Workspace, Cloud Identity, and Security.",
            "M365/GWS" to "Summarize my Modern Workplace experience across Microsoft 365, Intune, and Google Workspace.",
            "Security" to "Summarize my Cloud, Endpoint, and Network Security hands-on ownership.",
            "Challenge" to "Share one concrete high-impact troubleshooting or security rollout example.",
            "Why Switch" to "Give a positive, concise answer for why I am looking for my next role."
        )
    )
)
