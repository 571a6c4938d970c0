// Rewrites a support-library AAR in place to AndroidX with Google's Jetifier, as the Android Gradle plugin's
// enableJetifier does. Run by android-res.sh: java -cp <jetifier-processor's classpath> Jetify.java <aar>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

public class Jetify {
  public static void main(String[] args) throws Exception {
    File aar = new File(args[0]), out = new File(args[0] + ".jetified");
    Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
        false, false, true, false, false, null);
    p.transform(Set.of(new FileMapping(aar, out)), false);
    Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
