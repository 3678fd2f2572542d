import module namespace g = "urn:example:greet" at "urn:example:greet-module";
g:greet("module")
