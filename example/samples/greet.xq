module namespace g = "urn:example:greet";
declare function g:greet($name as xs:string) as xs:string { "Hello, " || $name };
