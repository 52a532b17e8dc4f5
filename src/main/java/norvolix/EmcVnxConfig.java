/*
 * Loads device profiles from an XML file in a plugins folder beside the host's configuration file,
 * and holds fixed capability data for the plug-in. readConfig derives the file path from a system
 * property and hands it to parseConfigFile, which walks the entry elements, keeps those whose type
 * matches the filter, and fills a profile with its probe commands, regular expressions and
 * capability definitions. Two child lookup helpers enforce the layout, rejecting repeated
 * single-valued elements. Failures, including a malformed layout, surface as a
 * PluginOperationFailedException carrying the original message.
 */
package norvolix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmcVnxConfig {

    public static Hashtable<String, Float> ConversionTable = new Hashtable<>();
    public static final String DcmConfigFile = "com.intel.dcm.configfile";
    public static final String PluginConfigRelativeFilePathInWin = "bin\\plugins\\";
    public static final String PluginConfigRelativeFilePathInLinux = "bin/plugins/";
    public static final String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
    public static final String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
    public static final String pluginConfigFilename = "EmcVnxConfig.xml";
    /**
     * Declares the group, instant power and thermal capabilities, filled in once by the static
     * block below.
     */
    public static NodeCapabilities pluginCapability = new NodeCapabilities();

    static {
        pluginCapability.addCapability(NodeCapabilityType.GROUP);
        pluginCapability.addCapability(NodeCapabilityType.INSTANT_POWER);
        pluginCapability.addCapability(NodeCapabilityType.THERMAL);
    }

    /**
     * Tag names looked up, in this order, under an entry's capabilities element; each may appear
     * at most once there.
     */
    public static final String[] capabilityTypes = {
        "DEVICE_MODEL",
        "PLATFORM_ID",
        "ASSET_TAG",
        "DEVICE_TYPE",
        "INSTANT_POWER",
        "THERMAL"
    };

    public static List<EmcVnxProfile> readConfig(String typeFilter) throws PluginOperationFailedException {
        String DcmConfigPath = System.getProperty(DcmConfigFile);
        String pluginConfigPath;
        if (DcmConfigPath != null) {
            if (DcmConfigPath.contains(EmcVnxConfig.DcmConfigRelativeFilePathInWin)) {
                pluginConfigPath = DcmConfigPath.replace(EmcVnxConfig.DcmConfigRelativeFilePathInWin, EmcVnxConfig.PluginConfigRelativeFilePathInWin);
            } else {
                pluginConfigPath = DcmConfigPath.replace(EmcVnxConfig.DcmConfigRelativeFilePathInLinux, EmcVnxConfig.PluginConfigRelativeFilePathInLinux);
            }

            pluginConfigPath = pluginConfigPath.concat(EmcVnxConfig.pluginConfigFilename);
        } else {
            pluginConfigPath = EmcVnxConfig.pluginConfigFilename;
        }
        return parseConfigFile(pluginConfigPath, typeFilter);
    }

    /**
     * Returns profiles in document order; the list is empty when no entry passes the filter.
     */
    private static List<EmcVnxProfile> parseConfigFile(String fXmlFilePath, String typeFilter) throws PluginOperationFailedException {

        try {
            File fXmlFile = new File(fXmlFilePath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities while reading the configuration
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setXIncludeAware(false);
            // Errors from an unsupported parser feature also land in the catch below and are
            // rethrown.
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            // Merges adjacent text nodes and drops empty ones before the tree is walked.
            doc.getDocumentElement().normalize();
            // Matches entry elements at any depth with case-sensitive names, unlike the
            // case-insensitive child lookups used below.
            NodeList entryList = doc.getElementsByTagName("entry");
            EmcVnxProfile deviceConfig;
            List<EmcVnxProfile> deviceConfigList = new LinkedList<>();
            for (int entryIndex = 0; entryIndex < entryList.getLength(); entryIndex++) {
                deviceConfig = new EmcVnxProfile();
                Node entryNode = entryList.item(entryIndex);
                if (entryNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (typeFilter != null) {
                    // An entry without a type element counts as type Node, and the comparison
                    // ignores case. Entries rejected here are skipped before any validation, so
                    // their errors never fail the read.
                    Node type = getChildNodeByTagName("type", entryNode, true);
                    String typeStr = (type == null) ? "Node" : type.getTextContent();
                    if (!typeStr.equalsIgnoreCase(typeFilter)) {
                        continue;
                    }
                }

                
                Node ruleNode = getChildNodeByTagName("rule", entryNode, true);
                // The command prefix is optional; without it no prefix is set on the profile.
                Node termNodePrompt = getChildNodeByTagName("CommandPrefix", ruleNode, true);
                if (termNodePrompt != null) {
                	deviceConfig.setCommandPrefix(termNodePrompt.getTextContent());
                }
                // Each connect element becomes one probe term, added in document order, and at
                // least one is required.
                List<Node> termNodeList = getChildNodesByTagName("connect", ruleNode);
                if (termNodeList.isEmpty()) {
                    throw new PluginOperationFailedException("Invalid configuration. Zero connect below rule");
                }
                for (int termIndex = 0; termIndex < termNodeList.size(); termIndex++) {
                    Node termNode = termNodeList.get(termIndex);
                    Node cmdNode = getChildNodeByTagName("cmd", termNode, true);
                    List<Node> regExpNodeList = getChildNodesByTagName("regexp", termNode);
                    LinkedList<String> regExpList = new LinkedList<>();
                    for (int regExpIndex = 0; regExpIndex < regExpNodeList.size(); regExpIndex++) {
                        Node regExpNode = regExpNodeList.get(regExpIndex);
                        String regExp = regExpNode.getTextContent();
                        try {
                            // Each expression is compiled only to reject invalid syntax; the raw
                            // strings are what the profile stores. A connect with no regexp
                            // children gives an empty list.
                            Pattern.compile(regExp);
                        } catch (Exception e) {
                            throw new PluginOperationFailedException("Invalid configuration. Invalid regular express: " + regExp);
                        }
                        regExpList.add(regExpNode.getTextContent());
                    }
                    deviceConfig.addRuleTerm(cmdNode.getTextContent(), regExpList);
                }

                
                // The capabilities element is optional; when it is absent the loop condition stops
                // before the first lookup.
                Node capacitiesNode = getChildNodeByTagName("capabilities", entryNode, true);
                for (int index = 0; capacitiesNode != null && index < EmcVnxConfig.capabilityTypes.length; index++) {
                    Node capacityNode = getChildNodeByTagName(EmcVnxConfig.capabilityTypes[index], capacitiesNode, true);
                    if (capacityNode != null) {
                        Node prefixNode = getChildNodeByTagName("prefix", capacityNode, true);
                        Node suffixNode = getChildNodeByTagName("suffix", capacityNode, true);
                        Node cmdNode = getChildNodeByTagName("cmd", capacityNode, true);
                        Node parserNode = getChildNodeByTagName("parser", capacityNode, true);
                        Node filterNode = getChildNodeByTagName("filter", capacityNode, true);
                        // A capability needs at least one of prefix, suffix or cmd, so parser and
                        // filter alone are rejected. Missing children are passed as empty strings.
                        if ((prefixNode == null) && (suffixNode == null) && (cmdNode == null)) {
                            throw new PluginOperationFailedException("Invalid configuration. No child below " + EmcVnxConfig.capabilityTypes[index] + " entry");
                        }
                        deviceConfig.addCapacity(EmcVnxConfig.capabilityTypes[index], prefixNode == null ? "" : prefixNode.getTextContent(), suffixNode == null ? "" : suffixNode.getTextContent(), cmdNode == null ? "" : cmdNode.getTextContent(), parserNode == null ? "" : parserNode.getTextContent(), filterNode == null ? "" : filterNode.getTextContent());
                    }
                }
                deviceConfigList.add(deviceConfig);
            }
            return deviceConfigList;
        } catch (Exception e) {
            PluginLogger.error("Fail to read EMCVnxConfig.xml: " + e.getMessage());
            throw new PluginOperationFailedException(e.getMessage());
        }
    }

    /**
     * Searches direct children only, matching element names without regard to case, and returns
     * null when none match. With chkUnique true the whole child list is scanned and a second match
     * throws; with false the first match is returned at once. Every call here passes true.
     */
    private static Node getChildNodeByTagName(String sTag, Node parentNode, boolean chkUnique) throws PluginOperationFailedException {
        Node retNode = null;
        for (Node node = parentNode.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(sTag)) {
                if (retNode != null) {
                    throw new PluginOperationFailedException("Invalid configuration. Bad " + sTag + " number below parent entry");
                }
                retNode = node;
                if (!chkUnique) {
                    return retNode;
                }
            }
        }
        return retNode;
    }

    /**
     * Collects each direct element child whose name matches without regard to case, in document
     * order, returning an empty list rather than null.
     */
    private static List<Node> getChildNodesByTagName(String sTag, Node parentNode) {
        List<Node> retList = new LinkedList<>();
        for (Node node = parentNode.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equalsIgnoreCase(sTag))) {
                retList.add(node);
            }
        }
        return retList;
    }
}
