/*
 * Stand-in for com.carma:swagger-doclet's ServiceDoclet, whose served builds need the com.sun.javadoc API
 * that Java 17 no longer has. A doclet for the jdk.javadoc.doclet API that takes the options the swagger
 * plugin passes and writes Swagger 1.2 JSON from the JAX-RS annotations of the documented classes into the
 * -d folder: service.json, the resource listing, and one <resource>.json per class annotated with @Path,
 * holding its paths, HTTP methods, parameters and the models they use. It writes no UI files (-skipUiFiles
 * is accepted); the plugin's extractSwaggerUi supplies the UI.
 */
package com.carma.swagger.doclet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Types;
import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

public class ServiceDoclet implements Doclet {

    private static final String SWAGGER_VERSION = "1.2";
    private static final String JAX_RS = "javax.ws.rs.";

    private final Map<String, String> options = new HashMap<>();
    private Reporter reporter;
    private Types types;
    private Map<String, Object> models;

    @Override
    public void init(Locale locale, Reporter reporter) {
        this.reporter = reporter;
        options.put("-d", ".");
        options.put("-apiVersion", "0");
        options.put("-docBasePath", "/");
        options.put("-apiBasePath", "/");
        options.put("-stringTypePrefixes", "");
    }

    @Override
    public String getName() {
        return "ServiceDoclet";
    }

    @Override
    public Set<? extends Option> getSupportedOptions() {
        Set<Option> supported = new HashSet<>();
        for (String name : Arrays.asList("-d", "-doctitle", "-windowtitle", "-apiVersion", "-docBasePath",
                "-apiBasePath", "-stringTypePrefixes")) {
            supported.add(new StringOption(name, 1));
        }
        supported.add(new StringOption("-skipUiFiles", 0));
        return supported;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latest();
    }

    @Override
    public boolean run(DocletEnvironment environment) {
        types = environment.getTypeUtils();
        Map<String, TypeElement> resources = new TreeMap<>();
        for (TypeElement type : ElementFilter.typesIn(environment.getIncludedElements())) {
            String path = annotationValue(type, JAX_RS + "Path");
            if (path != null) {
                resources.put(path.replaceAll("^/+|/+$", "").replace('/', '_'), type);
            }
        }
        try {
            Path dir = Paths.get(options.get("-d"));
            Files.createDirectories(dir);
            List<Object> listing = new ArrayList<>();
            for (Map.Entry<String, TypeElement> resource : resources.entrySet()) {
                listing.add(map("path", "/" + resource.getKey() + ".{format}"));
                write(dir.resolve(resource.getKey() + ".json"), resourceDeclaration(resource.getValue()));
            }
            Map<String, Object> serviceListing = header(options.get("-docBasePath"));
            serviceListing.put("apis", listing);
            write(dir.resolve("service.json"), serviceListing);
            return true;
        } catch (IOException e) {
            reporter.print(javax.tools.Diagnostic.Kind.ERROR, "Failed to write the Swagger files: " + e);
            return false;
        }
    }

    private Map<String, Object> header(String basePath) {
        Map<String, Object> header = map("swaggerVersion", SWAGGER_VERSION);
        header.put("apiVersion", options.get("-apiVersion"));
        header.put("basePath", basePath);
        return header;
    }

    private Map<String, Object> resourceDeclaration(TypeElement resource) {
        models = new TreeMap<>();
        String resourcePath = joinPaths(annotationValue(resource, JAX_RS + "Path"), "");
        Map<String, List<Object>> operationsByPath = new LinkedHashMap<>();
        for (ExecutableElement method : ElementFilter.methodsIn(resource.getEnclosedElements())) {
            String httpMethod = httpMethod(method);
            if (httpMethod == null) {
                continue;
            }
            String path = joinPaths(resourcePath, annotationValue(method, JAX_RS + "Path"));
            // Operations get no summary, notes or parameter descriptions, because this stub never
            // reads doc comments, whereas the library's doclet takes them from each method's
            // javadoc and its @param tags.
            Map<String, Object> operation = map("method", httpMethod);
            operation.put("nickname", method.getSimpleName().toString());
            operation.putAll(dataType(method.getReturnType()));
            List<Object> parameters = new ArrayList<>();
            for (VariableElement parameter : method.getParameters()) {
                Map<String, Object> swaggerParameter = parameter(parameter);
                if (swaggerParameter != null) {
                    parameters.add(swaggerParameter);
                }
            }
            operation.put("parameters", parameters);
            operationsByPath.computeIfAbsent(path, p -> new ArrayList<>()).add(operation);
        }
        List<Object> apis = new ArrayList<>();
        operationsByPath.forEach((path, operations) -> {
            Map<String, Object> api = map("path", path);
            api.put("operations", operations);
            apis.add(api);
        });
        Map<String, Object> declaration = header(options.get("-apiBasePath"));
        declaration.put("resourcePath", resourcePath);
        declaration.put("apis", apis);
        declaration.put("models", models);
        return declaration;
    }

    /** The HTTP method of a resource method: the value of @HttpMethod on one of its annotations (@GET, @POST...). */
    private String httpMethod(ExecutableElement method) {
        for (AnnotationMirror annotation : method.getAnnotationMirrors()) {
            String httpMethod = annotationValue(annotation.getAnnotationType().asElement(), JAX_RS + "HttpMethod");
            if (httpMethod != null) {
                return httpMethod;
            }
        }
        return null;
    }

    /** A path, query, header or form parameter by its annotation, the body when it has none, null for @Context. */
    private Map<String, Object> parameter(VariableElement parameter) {
        if (annotationValue(parameter, JAX_RS + "core.Context") != null) {
            return null;
        }
        Map<String, Object> swaggerParameter = null;
        for (String kind : Arrays.asList("Path", "Query", "Header", "Form")) {
            String name = annotationValue(parameter, JAX_RS + kind + "Param");
            if (name != null) {
                swaggerParameter = map("paramType", kind.toLowerCase(Locale.ROOT));
                swaggerParameter.put("name", name);
                swaggerParameter.put("required", kind.equals("Path"));
            }
        }
        if (swaggerParameter == null) {
            swaggerParameter = map("paramType", "body");
            swaggerParameter.put("name", "body");
            swaggerParameter.put("required", true);
        }
        swaggerParameter.putAll(dataType(parameter.asType()));
        return swaggerParameter;
    }

    /** The Swagger 1.2 type fields of a Java type; a class of its own becomes a model of its fields. */
    private Map<String, Object> dataType(TypeMirror type) {
        switch (type.getKind()) {
            case VOID: return map("type", "void");
            case BOOLEAN: return map("type", "boolean");
            case BYTE: case SHORT: case INT: return typeAndFormat("integer", "int32");
            case LONG: return typeAndFormat("integer", "int64");
            case FLOAT: return typeAndFormat("number", "float");
            case DOUBLE: return typeAndFormat("number", "double");
            case CHAR: return map("type", "string");
            case ARRAY: return arrayOf(((ArrayType) type).getComponentType());
            case DECLARED: break;
            default: return map("type", "string");
        }
        TypeElement element = (TypeElement) types.asElement(type);
        String name = element.getQualifiedName().toString();
        if (isStringType(name)) {
            return map("type", "string");
        }
        if (name.equals("java.util.Date")) {
            return typeAndFormat("string", "date-time");
        }
        List<? extends TypeMirror> arguments = ((DeclaredType) type).getTypeArguments();
        if (name.startsWith("java.util.") && (name.endsWith("List") || name.endsWith("Set") || name.endsWith("Collection"))) {
            return arguments.isEmpty() ? arrayOf(null) : arrayOf(arguments.get(0));
        }
        if (name.startsWith("java.") || name.startsWith("javax.") || element.getKind() == ElementKind.ENUM) {
            try {
                return dataType(types.unboxedType(type));
            } catch (IllegalArgumentException notABox) {
                return map("type", "string");
            }
        }
        String modelName = element.getSimpleName().toString();
        if (!models.containsKey(modelName)) {
            Map<String, Object> properties = new LinkedHashMap<>();
            models.put(modelName, map("id", modelName));
            for (VariableElement field : ElementFilter.fieldsIn(element.getEnclosedElements())) {
                if (!field.getModifiers().contains(Modifier.STATIC)) {
                    properties.put(field.getSimpleName().toString(), dataType(field.asType()));
                }
            }
            ((Map<String, Object>) models.get(modelName)).put("properties", properties);
        }
        return map("type", modelName);
    }

    private boolean isStringType(String name) {
        if (name.equals("java.lang.String") || name.equals("java.lang.Character")) {
            return true;
        }
        for (String prefix : options.get("-stringTypePrefixes").split(",")) {
            if (!prefix.trim().isEmpty() && name.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> arrayOf(TypeMirror itemType) {
        Map<String, Object> array = map("type", "array");
        Map<String, Object> items = itemType == null ? map("type", "string") : dataType(itemType);
        if (models.containsKey(items.get("type"))) {
            items = map("$ref", items.get("type"));
        }
        array.put("items", items);
        return array;
    }

    private static Map<String, Object> typeAndFormat(String type, String format) {
        Map<String, Object> typeAndFormat = map("type", type);
        typeAndFormat.put("format", format);
        return typeAndFormat;
    }

    private static String joinPaths(String base, String path) {
        String joined = ("/" + base + "/" + (path == null ? "" : path)).replaceAll("/+", "/");
        return joined.length() > 1 ? joined.replaceAll("/$", "") : joined;
    }

    /** The value of an annotation of the given type on an element: "" when it has none, null when it is absent. */
    private static String annotationValue(Element element, String annotationType) {
        for (AnnotationMirror annotation : element.getAnnotationMirrors()) {
            if (((TypeElement) annotation.getAnnotationType().asElement()).getQualifiedName().contentEquals(annotationType)) {
                for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> value : annotation.getElementValues().entrySet()) {
                    if (value.getKey().getSimpleName().contentEquals("value")) {
                        return String.valueOf(value.getValue().getValue());
                    }
                }
                return "";
            }
        }
        return null;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static void write(Path file, Object json) throws IOException {
        StringBuilder text = new StringBuilder();
        appendJson(text, json, "");
        Files.write(file, text.append('\n').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void appendJson(StringBuilder text, Object json, String indent) {
        String inner = indent + "  ";
        if (json instanceof Map) {
            text.append('{');
            String separator = "\n";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
                text.append(separator).append(inner);
                appendJson(text, entry.getKey(), inner);
                text.append(" : ");
                appendJson(text, entry.getValue(), inner);
                separator = ",\n";
            }
            text.append(((Map<?, ?>) json).isEmpty() ? "}" : "\n" + indent + "}");
        } else if (json instanceof List) {
            text.append('[');
            String separator = " ";
            for (Object item : (List<?>) json) {
                text.append(separator);
                appendJson(text, item, indent);
                separator = ", ";
            }
            text.append(((List<?>) json).isEmpty() ? "]" : " ]");
        } else if (json instanceof Boolean) {
            text.append(json);
        } else {
            text.append('"');
            for (char c : String.valueOf(json).toCharArray()) {
                if (c == '"' || c == '\\') {
                    text.append('\\').append(c);
                } else if (c < 0x20) {
                    text.append(String.format("\\u%04x", (int) c));
                } else {
                    text.append(c);
                }
            }
            text.append('"');
        }
    }

    /** A doclet option that stores its argument, or "true" for a flag, under its name. */
    private class StringOption implements Option {
        private final String name;
        private final int argumentCount;

        StringOption(String name, int argumentCount) {
            this.name = name;
            this.argumentCount = argumentCount;
        }

        @Override
        public int getArgumentCount() {
            return argumentCount;
        }

        @Override
        public String getDescription() {
            return name.substring(1);
        }

        @Override
        public Kind getKind() {
            return Kind.STANDARD;
        }

        @Override
        public List<String> getNames() {
            return Collections.singletonList(name);
        }

        @Override
        public String getParameters() {
            return argumentCount == 0 ? "" : "<value>";
        }

        @Override
        public boolean process(String option, List<String> arguments) {
            options.put(name, arguments.isEmpty() ? "true" : arguments.get(0));
            return true;
        }
    }
}
