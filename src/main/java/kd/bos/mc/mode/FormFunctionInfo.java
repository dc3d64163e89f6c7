package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A form of a cluster as its services describe it: its name, its app's name, and the functions of its list and of
 * its form, each a key (the control), a method and the method's arguments.
 */
public class FormFunctionInfo {
    private String formName;
    private String appName;
    private List<Params> functionLists = new ArrayList<>();
    private List<Params> functionForms = new ArrayList<>();

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<Params> getFunctionLists() {
        return functionLists;
    }

    public void setFunctionLists(List<Params> functionLists) {
        this.functionLists = functionLists;
    }

    public List<Params> getFunctionForms() {
        return functionForms;
    }

    public void setFunctionForms(List<Params> functionForms) {
        this.functionForms = functionForms;
    }

    /**
     * One function. Equal functions have equal hash codes, which the rule form offers as the function's value.
     */
    public static class Params {
        private String name;
        private String key;
        private String methodName;
        private List<String> args = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public List<String> getArgs() {
            return args;
        }

        public void setArgs(List<String> args) {
            this.args = args;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Params)) {
                return false;
            }
            Params other = (Params) o;
            return Objects.equals(name, other.name) && Objects.equals(key, other.key)
                && Objects.equals(methodName, other.methodName) && Objects.equals(args, other.args);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, key, methodName, args);
        }
    }
}
