(: BPEL 2.0 standard functions, declared so that expressions calling them compile. :)
declare function bpel:getVariableProperty($variable as xs:string, $property as xs:string) as item()* { () };
declare function bpel:doXslTransform($stylesheet as xs:string, $source as node()) as node()* { () };
declare function bpel:doXslTransform($stylesheet as xs:string, $source as node(), $name as xs:string, $value as item()*) as node()* { () };
