package pl.normetia.ode.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ode.bpel.compiler.BpelC;
import org.apache.ode.bpel.compiler.api.CompilationException;
import org.apache.ode.bpel.compiler.api.CompilationMessage;
import org.apache.ode.bpel.compiler.api.CompileListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through ODE's own compiler, which loads the validator by its system property, on the
 * example process with its deliberate faults replaced by the copies under test.
 */
public class ValidatorTest {

    private static final String FAULTS = "(?s)<!-- faults -->.*<!-- /faults -->";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The copies go on one line, the example's line of its faults, so every error they cause names it. */
    private int line;

    private List<String> compile(String copies) throws Exception {
        System.setProperty("org.apache.ode.validator", Validator.class.getName());
        Path examples = Paths.get("examples");
        for (String name : new String[] { "order.wsdl", "order.xsd" }) {
            Files.copy(examples.resolve(name), dir.getRoot().toPath().resolve(name));
        }
        String bpel = new String(Files.readAllBytes(examples.resolve("order.bpel")), StandardCharsets.UTF_8);
        line = bpel.substring(0, bpel.indexOf("<!-- faults -->")).split("\n").length;
        File file = dir.newFile("order.bpel");
        Files.write(file.toPath(), bpel.replaceAll(FAULTS, Matcher.quoteReplacement(copies)).getBytes(StandardCharsets.UTF_8));

        final List<String> errors = new ArrayList<String>();
        BpelC compiler = BpelC.newBpelCompiler();
        compiler.setCompileListener(new CompileListener() {
            public void onCompilationMessage(CompilationMessage message) {
                if (message.severity == CompilationMessage.ERROR) {
                    errors.add(message.toErrorString());
                }
            }
        });
        try {
            compiler.compile(file, 0);
        } catch (CompilationException e) {
            assertFalse("the compile failed with no error reported: " + e, errors.isEmpty());
        }
        return errors;
    }

    private static String copy(String from, String to) {
        return "<copy><from>" + from + "</from><to>" + to + "</to></copy>";
    }

    private void assertErrors(List<String> errors, String... texts) {
        assertEquals(errors.toString(), texts.length, errors.size());
        for (int i = 0; i < texts.length; i++) {
            assertTrue(errors.get(i), errors.get(i).contains(":" + line + ": error:") && Pattern.compile(texts[i]).matcher(errors.get(i)).find());
        }
    }

    /**
     * Job 1, with the rules that its clean copies rest on: a part typed by an element, an XSD-typed
     * variable, a derived type into its base, a db: element taken as untyped, and a function of the
     * include text whose item() result skips the assign check.
     */
    @Test
    public void processTypedByItsSchemasCompilesClean() throws Exception {
        assertEquals(Arrays.asList(), compile(""));
    }

    /**
     * Job 1's error path: without the schema-aware configuration, as in ODE's compiler loaded from
     * the build's classpath alone, the compile fails with a CompilationException that names it.
     */
    @Test
    public void compileWithoutSchemaAwareSaxonFailsWithItsCause() throws Exception {
        System.setProperty("org.apache.ode.validator", Validator.class.getName());
        List<URL> classpath = new ArrayList<URL>();
        String jars = new String(Files.readAllBytes(Paths.get("target/classpath.txt")), StandardCharsets.UTF_8).trim();
        for (String path : ("target/classes" + File.pathSeparator + jars).split(File.pathSeparator)) {
            classpath.add(new File(path).toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        Object compiler = loader.loadClass(BpelC.class.getName()).getMethod("newBpelCompiler").invoke(null);
        try {
            compiler.getClass().getMethod("compile", File.class, long.class).invoke(compiler, new File("examples/order.bpel").getAbsoluteFile(), 0L);
            fail("compiled without a schema-aware configuration");
        } catch (InvocationTargetException e) {
            assertEquals(CompilationException.class.getName(), e.getCause().getClass().getName());
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("SchemaAwareConfiguration"));
        }
    }

    /** Job 2: a schema-typed path and a static type error, each reported with the copy's line. */
    @Test
    public void expressionTheValidatorRejectsFailsWithItsLine() throws Exception {
        assertErrors(compile(copy("$request.order/ord:customer/ord:nickname", "$receipt/ord:note")
                + copy("$buyer/ord:vip", "$receipt/ord:note")
                + copy("$receipt/ord:total + 'a'", "$receipt/ord:total")),
                "The complex type Customer does not allow a child element named nickname",
                "The complex type Party does not allow a child element named vip",
                "line \\d+ module file:");
    }

    /**
     * Job 2's declarations: a scope's variable hides the process variable of the same name, and the
     * variables' namespaces that a copy's own prefixes leave unbound each get a prefix.
     */
    @Test
    public void variablesAreDeclaredAsTheExpressionSeesThem() throws Exception {
        assertEquals(Arrays.asList(), compile("</assign><scope><variables><variable name=\"buyer\" element=\"ord:receipt\"/></variables><assign>"
                + copy("$buyer/ord:total", "$receipt/ord:total") + "</assign></scope><assign>"
                + copy("$buyer", "$buyer").replace("<copy>", "<copy xmlns:ord=\"urn:example:note\" xmlns:db=\"urn:example:note\">")));
    }

    /** Job 3: a string into an int, and a base type into its derived one. */
    @Test
    public void incompatibleCopyFails() throws Exception {
        assertErrors(compile(copy("$request.order/ord:customer/ord:name", "$receipt/ord:total")
                + copy("$buyer", "$request.order/ord:customer")),
                "Incompatible copy error: ", "Incompatible copy error: ");
    }
}
