/*
 * Holds one device's profile in two string-keyed maps: validation rules, each a list of regular
 * expressions, and named capabilities, each giving the command to run and how to cut a value out
 * of its output. The response handlers fetch a capability by name, send its command with the
 * shared command prefix, then apply its parser regex and filter. Key enumeration through the
 * first/next pairs keeps an iterator in the instance, so the "first" call must come before any
 * "next" call, and keys come out in HashMap order, not insertion order.
 */
package norvolix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmcVnxProfile {

    /**
     * Inner (non-static) class, so it is created through an owning profile. Every field starts as
     * an empty string, which the handlers read as "no command" for cmd or "use the whole response"
     * for parser.
     */
    public class Capacity {

        public Capacity() {
        }

        public Capacity(String cmd, String parser, String prefix, String suffix, String filter) {
            this.cmd = cmd;
            this.parser = parser;
            this.prefix = prefix;
            this.suffix = suffix;
            this.filter = filter;
        }

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public String getParser() {
            return parser;
        }

        public void setParser(String parser) {
            this.parser = parser;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getFilter() {
            return filter;
        }
        private String cmd = "";
        private String parser = "";
        private String prefix = "";
        private String suffix = "";
        private String filter = "";
    }

    public class Term {
        private List<String> regExpList;
        public Term(List<String> regExpList) {
            this.regExpList = regExpList;
        }

        public void setRegExpList(List<String> regExpList) {
            this.regExpList = regExpList;
        }

        /**
         * Acts as a logical AND: the value passes only if each pattern finds a match somewhere in
         * it, and an empty list fails. For example, patterns "^OK" and "\\d+" accept "OK 42" but
         * reject "OK". Patterns are recompiled on every call.
         */
        public boolean validateValue(String value){
            if(regExpList.isEmpty()) {
                return false;
            }
            Iterator<String> it = regExpList.iterator();
            while (it.hasNext()) {
                String regExp = it.next();
                Pattern p = Pattern.compile(regExp);
                Matcher m = p.matcher(value);
                if(!m.find()) {
                    return false;
                }
            }
            return true;
        }
    }

    private HashMap<String, Term> rule = null;
    private HashMap<String, Capacity> capabilities = null;
    private Iterator<String> ruleKeyIterator = null;
    private Set<String> ruleKeySet = null;
    private Iterator<String> capKeyIterator = null;

    private String commandPrefix = null;

    public void setCommandPrefix(String commandPrefix) {
        this.commandPrefix = commandPrefix;        
    }

    public String getCommandPrefix() {
        return commandPrefix;
    }

    public EmcVnxProfile() {
        rule = new HashMap<String, Term>();
        capabilities = new HashMap<String, Capacity>();
    }

    public void addRuleTerm(String cmd, List<String> regExpList) {
        Term term = new Term(regExpList);
        rule.put(cmd, term);
    }

    /**
     * Argument order differs from the Capacity constructor; the call reorders them to cmd, parser,
     * prefix, suffix, filter. A repeated name replaces the earlier entry.
     */
    public void addCapacity(String name, String prefix, String suffix, String cmd, String parser, String filter) {
        Capacity capacity = new Capacity(cmd, parser, prefix, suffix, filter);
        capabilities.put(name, capacity);
    }

    /**
     * Starts a fresh iteration over the rule keys and stores the iterator for getNextTermCmd.
     * Returns null on an empty map; a null key also yields null, so it cannot be told apart from
     * the end.
     */
    public String getFirstTermCmd() {
        ruleKeySet = rule.keySet();
        ruleKeyIterator = ruleKeySet.iterator();
        if (ruleKeyIterator.hasNext()) {
            String cmd = ruleKeyIterator.next();
            if (cmd != null) {
                return cmd;
            }
        }
        return null;
    }

    /**
     * Continues the iterator set by getFirstTermCmd, which must have been called first or this
     * throws NullPointerException.
     */
    public String getNextTermCmd() {
        if (ruleKeyIterator.hasNext()) {
            String cmd = ruleKeyIterator.next();
            if (cmd != null) {
                return cmd;
            }
        }
        return null;
    }

    public Set<String> getTermCmdSet() {
        return rule.keySet();
    }

    public boolean validateByRule(String cmd, String value) {
        Term term = rule.get(cmd);
        return term.validateValue(value);
    }
    
    public String getFirstCapabilityName() {
        capKeyIterator = capabilities.keySet().iterator();
        if (capKeyIterator.hasNext()) {
            String name = capKeyIterator.next();
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    public String getNextCapabilityName() {
        if (capKeyIterator.hasNext()) {
            String name = capKeyIterator.next();
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    public Capacity getCapacityContentByName(String name) {
        return capabilities.get(name);
    }

    /**
     * Replaces both maps with empty ones; commandPrefix is kept.
     */
    public void cleanall() {
        rule = new HashMap<String, Term>();
        capabilities = new HashMap<String, Capacity>();
    }
}
